/*
 * Sends two random-byte photos from the phone's MediaStore to a paired frame over the LAN and
 * checks the frame inbox. Each item's sha256 and display name must match what was sent, and its
 * source must be the phone's device id. The bytes stored at its media URI must hash to the
 * recorded value. sha256() is the top-level hex helper used for these comparisons.
 */
package com.example.bestphotoframe.foundation

import android.net.Uri
import com.example.bestphotoframe.foundation.transfer.FrameInboxRepository
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaTransferTest {
    private val sides = LanSides()

    @After
    fun tearDown() = sides.close()

    @Test
    fun twoPhotosArriveInTheFrameInboxWithTheirSha256() {
        sides.startFrame()
        val frame = sides.discoverFrame()
        sides.pair(frame)
        // The photos are 150,000 and 70,000 bytes; random content keeps their hashes distinct.
        val photos = listOf(Random.nextBytes(150_000), Random.nextBytes(70_000))
        val sender = MediaTransferManager(sides.phone)

        photos.forEachIndexed { index, bytes ->
            val photo = sides.phonePhoto("IMG_$index.jpg", bytes)
            // runBlocking waits for sendPhotoAwait to finish, and the Result it returns must be a
            // success.
            assertTrue(runBlocking { sender.sendPhotoAwait(frame, photo) }.isSuccess)
        }

        val inbox = FrameInboxRepository(sides.app).list()
        // Compared as sets, so the order of the inbox does not matter.
        assertEquals(photos.map { sha256(it) }.toSet(), inbox.map { it.sha256 }.toSet())
        assertEquals(setOf("IMG_0.jpg", "IMG_1.jpg"), inbox.map { it.displayName }.toSet())
        assertTrue(inbox.all { it.sourceDeviceId == sides.phoneDeviceId })
        inbox.forEach { item ->
            val stored = sides.app.contentResolver.openInputStream(Uri.parse(item.mediaUri))!!.use { it.readBytes() }
            assertEquals(item.sha256, sha256(stored))
        }
    }
}

fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
