/*
 * Wipes all frame content under one process-wide lock. It reads the current items, deletes the
 * managed inbox storage and checks that no known media file survives. It then clears inbox
 * records, organization and the playback selection, and advances a persisted reset generation. The
 * new generation stands only if the storage mirror, refreshed with forceEmpty, inspects as a valid
 * state with zero content counts and that same generation. Otherwise the previous generation and
 * timestamp are restored and the error is rethrown.
 */
package com.example.bestphotoframe.foundation.reset

import android.content.Context
import android.net.Uri
import com.example.bestphotoframe.foundation.organization.FramePlaybackMediaMode
import com.example.bestphotoframe.foundation.organization.FramePlaybackSelectionStore
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror
import com.example.bestphotoframe.foundation.storage.FrameStorageRecoveryState
import com.example.bestphotoframe.foundation.transfer.FrameInboxRepository
import com.example.bestphotoframe.foundation.transfer.FrameInboxStorage
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager

class FrameContentResetManager(context: Context) {
    private val appContext = context.applicationContext
    private val reviewManager = FrameReviewManager(appContext)
    private val inboxRepository = FrameInboxRepository(appContext)
    private val storage = FrameInboxStorage(appContext)
    private val organizationRepository = PhotoOrganizationRepository(appContext)
    private val playbackStore = FramePlaybackSelectionStore(appContext)
    private val resetStore = FrameContentResetStore(appContext)

    /**
     * Files are deleted and checked before records or organization are cleared, so a failed
     * deletion throws while the records still describe the content.
     */
    fun clearAllContent(): FrameContentResetResult = synchronized(RESET_LOCK) {
        // The list is captured before deletion so each known media URI can be checked afterwards
        // and its size reported as previousMediaCount.
        val items = reviewManager.refreshNow()
        val storageCleanup = storage.deleteAllManagedInboxContent()
        if (storageCleanup.failedCount != 0) {
            throw IllegalStateException("frame_content_reset_managed_storage_delete_failed")
        }
        // For example, 3 items with one file still present counts 1, and the reset aborts.
        val remainingKnownMedia = items.count { item ->
            storage.storedMediaExists(Uri.parse(item.mediaUri))
        }
        if (remainingKnownMedia > 0) {
            throw IllegalStateException("frame_content_reset_known_media_still_exists")
        }
        inboxRepository.clearAllRecordsAfterStorageCleared()
        organizationRepository.clearAllOrganization()
        playbackStore.setActiveAlbumId(null)
        playbackStore.setPlaybackMediaMode(FramePlaybackMediaMode.MIXED)
        // The review state is refreshed again after clearing so it matches the emptied inbox
        // before the count check.
        reviewManager.refreshNow()
        if (inboxRepository.count() != 0) {
            throw IllegalStateException("frame_content_reset_inbox_not_empty")
        }

        // Both values are read before advancing so a failed verification can roll back, for
        // example from generation 5 back to 4 with the old timestamp.
        val previousGeneration = resetStore.generation()
        val previousResetAt = resetStore.lastResetAtEpochMillis()
        val nextGeneration = resetStore.advance()
        // The persisted snapshot must reflect the reset; otherwise the generation is rolled back.
        val verified = runCatching {
            if (!FrameStorageMirror.refreshNow(appContext, forceEmpty = true)) {
                throw IllegalStateException("frame_content_reset_persistent_snapshot_failed")
            }
            val inspection = FrameStorageMirror.inspectPersistentStorage(appContext)
            // Only these two states count as valid, and any other inspection state fails
            // verification.
            if (inspection.state !in setOf(
                    FrameStorageRecoveryState.VALID_TRIAL,
                    FrameStorageRecoveryState.VALID_FAMILY,
                )
            ) {
                throw IllegalStateException("frame_content_reset_persistent_snapshot_invalid")
            }
            if (inspection.mediaCount != 0 ||
                inspection.originCount != 0 ||
                inspection.albumCount != 0 ||
                inspection.metadataCount != 0 ||
                inspection.membershipCount != 0
            ) {
                throw IllegalStateException("frame_content_reset_persistent_content_not_empty")
            }
            if (inspection.contentResetGeneration != nextGeneration) {
                throw IllegalStateException("frame_content_reset_generation_snapshot_mismatch")
            }
        }
        // Only the generation and timestamp are rolled back, because deleted content and cleared
        // records stay gone. The mirror is refreshed again after the rollback, and the original
        // exception is rethrown when one exists.
        if (verified.isFailure) {
            resetStore.restore(previousGeneration, previousResetAt)
            FrameStorageMirror.refreshNow(appContext, forceEmpty = true)
            throw verified.exceptionOrNull()
                ?: IllegalStateException("frame_content_reset_snapshot_verification_failed")
        }
        FrameContentResetResult(
            previousMediaCount = items.size,
            generation = nextGeneration,
            removedManagedEntries = storageCleanup.deletedCount,
        )
    }

    companion object {
        /**
         * The lock is shared by every manager instance in the process, so two resets cannot
         * interleave.
         */
        private val RESET_LOCK = Any()
    }
}
