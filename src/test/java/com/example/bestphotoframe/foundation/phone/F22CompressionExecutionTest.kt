/*
 * Drives the phone-side F22 flow. F22SpaceAnalyzer scans the phone's photos and offers choices,
 * and confirm stores the plan. F22CompressionExecution works through the plan: it stages a
 * compressed copy, asks for a system dialog to remove the original, and finishes with the user's
 * answer. The first test checks that an approved replacement leaves only a smaller, upright copy
 * with the BPF22_ prefix and its EXIF kept. The second checks that a declined one pauses and keeps
 * both files, and that F22OrganizeRestart deletes the staged copy and returns the photo to review.
 * Native graphics mode lets BitmapFactory decode real pixels.
 */
package com.example.bestphotoframe.foundation.phone

import android.graphics.BitmapFactory
import android.media.ExifInterface
import com.example.bestphotoframe.stubs.ExifFdStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ExifFdStandIn::class])
class F22CompressionExecutionTest {
    private val media = PhoneMedia()

    @Test
    fun aConfirmedCompressionReplacesTheOriginalWithASmallerCopy() {
        // Taken with the camera turned: EXIF says rotate 90 degrees.
        val original = media.noisyJpeg(orientation = ExifInterface.ORIENTATION_ROTATE_90)
        // The original is at least 2 MiB, and the scan marks it COMPRESS.
        assertTrue(original.size >= 2 * 1024 * 1024)
        val uri = media.add("IMG_big.jpg", original)
        val analyzer = F22SpaceAnalyzer(media.app)
        assertEquals(F22Choice.COMPRESS, analyzer.scan().single().choice)
        // The plan is confirmed from a fresh scan before execution begins from it.
        analyzer.confirm(analyzer.scan())
        val execution = F22CompressionExecution(media.app)
        execution.beginFromConfirmedPlan()

        // prepareNext returns the new state and the dialog request; a null request fails the next
        // assertion, with the state's message as text.
        val (staged, request) = execution.prepareNext()
        assertNotNull(staged.message, request)
        assertEquals(F22CompressionExecution.Phase.WAITING_SYSTEM, staged.phase)
        // The copy waits under its stage name, which the space review never offers.
        assertEquals(1, analyzer.scan().size)

        // The original is deleted here, as an approved system dialog would do, before the
        // execution is told the answer.
        media.app.contentResolver.delete(uri, null, null)
        val done = execution.finishSystemDialog(approved = true)

        assertEquals(F22CompressionExecution.Phase.COMPLETE, done.phase)
        assertEquals(1, done.completed)
        val (name, size) = media.names().single()
        assertEquals("BPF22_IMG_big.jpg", name)
        // savedBytes is the original's size minus the copy's size.
        assertEquals(original.size - size, done.savedBytes)
        val copy = analyzer.scan().single()
        // Scanning the finished copy no longer suggests compression.
        assertEquals(F22Choice.KEEP, copy.choice)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        media.app.contentResolver.openInputStream(copy.photo.uri)!!.use { BitmapFactory.decodeStream(it, null, bounds) }
        // The pixels are turned upright and the copy says so, so viewers don't turn it again.
        assertEquals(1100 to 1400, bounds.outWidth to bounds.outHeight)
        val exif = media.app.contentResolver.openInputStream(copy.photo.uri)!!.use { ExifInterface(it) }
        assertEquals(ExifInterface.ORIENTATION_NORMAL, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        // The original capture time is carried over into the copy.
        assertEquals("2024:05:01 10:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL))
    }

    @Test
    fun aDeclinedReplacementKeepsTheOriginalAndRestartRemovesTheCopy() {
        val uri = media.add("IMG_big.jpg", media.noisyJpeg())
        val analyzer = F22SpaceAnalyzer(media.app)
        analyzer.confirm(analyzer.scan())
        val execution = F22CompressionExecution(media.app)
        execution.beginFromConfirmedPlan()
        // The second element of prepareNext's pair is the dialog request, which must exist.
        assertNotNull(execution.prepareNext().second)

        val declined = execution.finishSystemDialog(approved = false)
        assertEquals(F22CompressionExecution.Phase.PAUSED, declined.phase)
        assertEquals(0L, declined.savedBytes)
        // After the decline, both the original and the staged copy remain.
        assertEquals(2, media.names().size)

        val report = F22OrganizeRestart(media.app).restartFromCurrentJobs()
        // The restart reports one staged copy removed, and only the original's name is left.
        assertEquals(1, report.cleanedStages)
        assertEquals(listOf("IMG_big.jpg"), media.names().map { it.first })
        assertTrue(media.exists(uri))
        // The photo whose copy was dropped goes back to the user for review.
        assertEquals(F22Choice.REVIEW, analyzer.scan().single().choice)
        // With a REVIEW choice in it, the scan no longer counts as confirmed.
        assertFalse(analyzer.isConfirmed(analyzer.scan()))
    }
}
