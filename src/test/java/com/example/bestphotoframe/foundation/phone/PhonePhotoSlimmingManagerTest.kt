/*
 * Runs PhonePhotoSlimmingManager end to end on real JPEGs: loadCandidates picks photos,
 * prepareBatch writes smaller staged copies and keeps one pending batch,
 * inspectPreparedBatchReadOnly audits it, and createDeleteRequest asks for the originals' removal.
 * finalizePendingBatch or recoverPendingBatch then settles the batch by checking which originals
 * and copies still exist, so the tests delete rows themselves to act as the system's answer.
 */
package com.example.bestphotoframe.foundation.phone

import android.provider.MediaStore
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

/**
 * Native graphics lets Bitmap really decode and encode the JPEGs; ExifFdStandIn is registered as a
 * shadow.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ExifFdStandIn::class])
class PhonePhotoSlimmingManagerTest {
    private val media = PhoneMedia()
    private val manager = PhonePhotoSlimmingManager(media.app)

    /**
     * Maps display name to size for every image row; two rows sharing a name would collapse into
     * one entry.
     */
    private fun visible(): Map<String, Long> =
        media.app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE), null, null, null)!!
            .use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getLong(1)) } }

    @Test
    fun slimmingReplacesTheChosenOriginalsWithSmallerFilesAfterTheSystemDelete() {
        // Widths 1100, 1200 and 1300 at height 900 give three different noisy JPEGs.
        val originals = (1..3).associate { "IMG_$it.jpg" to media.noisyJpeg(1000 + it * 100, 900) }
        val uris = originals.map { (name, bytes) -> media.add(name, bytes) }
        // The 100,000-byte JPEG and the PNG are left out of the candidates, as the assertion below
        // checks.
        media.add("IMG_tiny.jpg", ByteArray(100_000))
        media.add("IMG_shot.png", ByteArray(900_000), "image/png")
        val candidates = manager.loadCandidates()
        assertEquals(originals.keys, candidates.map { it.displayName }.toSet())

        val batch = manager.prepareBatch(candidates)
        assertEquals(3, batch.preparedCount)
        assertTrue(batch.stagedBytes < batch.originalBytes)
        // An untouched batch passes the audit.
        assertTrue(manager.inspectPreparedBatchReadOnly(batch).safeToReplace)
        assertNotNull(manager.createDeleteRequest(batch))
        // Deleting the originals here acts as the granted system delete.
        uris.forEach { media.app.contentResolver.delete(it, null, null) }

        val result = manager.finalizePendingBatch()

        assertEquals(3, result.completedCount)
        val now = visible()
        // The slimmed files reappear under the original names, beside the two untouched items.
        assertEquals(originals.keys + "IMG_tiny.jpg" + "IMG_shot.png", now.keys)
        originals.forEach { (name, bytes) -> assertTrue(name, now.getValue(name) < bytes.size) }
        // Released bytes are the originals' total minus the total of the new files under the same
        // names.
        assertEquals(originals.values.sumOf { it.size.toLong() } - originals.keys.sumOf { now.getValue(it) }, result.releasedBytes)
        assertEquals(0, manager.unresolvedBatchCount())
        // Slimmed photos are not offered again.
        assertTrue(manager.loadCandidates().isEmpty())
        assertEquals(3, manager.slimmedSourceKeys().size)
    }

    @Test
    fun theAuditRefusesAChangedBatchAndADeclinedDeleteKeepsTheOriginals() {
        media.add("IMG_1.jpg", media.noisyJpeg())
        media.add("IMG_2.jpg", media.noisyJpeg(1200, 1000))
        val batch = manager.prepareBatch(manager.loadCandidates())
        assertEquals(2, batch.preparedCount)
        // A second batch can't start over a pending one.
        assertEquals(0, manager.prepareBatch(manager.loadCandidates()).preparedCount)

        // Dropping one item makes the batch differ from the stored task record.
        val changed = batch.copy(preparedItems = batch.preparedItems.dropLast(1))
        val refused = manager.inspectPreparedBatchReadOnly(changed)
        assertFalse(refused.safeToReplace)
        assertFalse(refused.taskRecordMatches)
        // A staged file that can no longer be read fails the audit too.
        media.app.contentResolver.openOutputStream(android.net.Uri.parse(batch.preparedItems[0].stagedUri), "w")!!.use { it.write(ByteArray(16)) }
        // Sixteen zero bytes replaced the first staged copy: one of the two copies still reads,
        // and one failure example is reported.
        val unreadable = manager.inspectPreparedBatchReadOnly(batch)
        assertFalse(unreadable.safeToReplace)
        assertEquals(1, unreadable.slimmedReadableCount)
        assertEquals(1, unreadable.failureExamples.size)

        // The user declined the system delete: the copies go, the originals stay.
        val result = manager.finalizePendingBatch()
        assertEquals(0, result.completedCount)
        assertEquals(2, result.skippedCount)
        assertEquals(setOf("IMG_1.jpg", "IMG_2.jpg"), visible().keys)
        assertEquals(0, manager.unresolvedBatchCount())
        assertEquals(2, manager.loadCandidates().size)
    }

    @Test
    fun recoveryDropsAnItemWhoseOriginalAndCopyAreBothGoneSoANewBatchCanStart() {
        val first = media.add("IMG_1.jpg", media.noisyJpeg())
        val second = media.add("IMG_2.jpg", media.noisyJpeg(1200, 1000))
        val batch = manager.prepareBatch(manager.loadCandidates())
        assertEquals(2, batch.preparedCount)
        // The system delete removed both originals; the copy of the second was lost afterwards.
        listOf(first, second).forEach { media.app.contentResolver.delete(it, null, null) }
        // Matched by the original uri string stored in the prepared item.
        val lost = batch.preparedItems.single { it.originalUri == second.toString() }
        media.app.contentResolver.delete(android.net.Uri.parse(lost.stagedUri), null, null)

        val summary = manager.recoverPendingBatch()

        // The first item's copy survives and is finalized; the second, with neither file left, is
        // dropped and counted in missingBothCount.
        assertEquals(1, summary.finalizedCount)
        assertEquals(1, summary.missingBothCount)
        assertEquals(0, manager.unresolvedBatchCount())
        media.add("IMG_3.jpg", media.noisyJpeg())
        // With nothing unresolved, a new batch can be prepared, unlike the refusal while one was
        // pending.
        assertEquals(1, manager.prepareBatch(manager.loadCandidates()).preparedCount)
    }
}
