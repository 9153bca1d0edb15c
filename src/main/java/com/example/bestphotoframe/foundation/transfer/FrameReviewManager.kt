package com.example.bestphotoframe.foundation.transfer

import android.content.Context
import android.net.Uri
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-facing Frame Inbox review API. */
class FrameReviewManager(context: Context) {
    private val repository = FrameInboxRepository(context.applicationContext)
    private val storage = FrameInboxStorage(context.applicationContext)
    private val organizationRepository = PhotoOrganizationRepository(context.applicationContext)
    /**
     * SupervisorJob keeps one failed background call from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val items = sharedItems.asStateFlow()

    init {
        // The shared list is loaded once for all instances.
        synchronized(SHARED_MUTATION_LOCK) {
            if (!sharedInitialized) {
                publishLatestLocked()
                sharedInitialized = true
            }
        }
    }

    /** Inbox media as last published by any instance. */
    fun getItems(): StateFlow<List<InboxMediaItem>> = items

    /** Reloads persisted inbox entries in the background. */
    fun refresh() { scope.launch { refreshNow() } }
    /** Synchronously reloads persisted inbox entries. */
    fun refreshNow(): List<InboxMediaItem> = synchronized(SHARED_MUTATION_LOCK) {
        publishLatestLocked()
    }

    /** Show Photo equivalent: marks media as included in the frame. */
    fun includeInFrame(mediaId: String) { scope.launch { includeInFrameNow(mediaId) } }
    /** Synchronously marks media as included in the frame. */
    fun includeInFrameNow(mediaId: String): InboxMediaItem? =
        synchronized(SHARED_MUTATION_LOCK) {
            repository.updateStatus(mediaId, "FRAME_INCLUDED")
                .also { _ -> publishLatestLocked() }
        }
    /** Save only equivalent: keeps media but marks it as saved only. */
    fun saveOnly(mediaId: String) { scope.launch { saveOnlyNow(mediaId) } }
    /** Synchronously marks media as saved only. */
    fun saveOnlyNow(mediaId: String): InboxMediaItem? =
        synchronized(SHARED_MUTATION_LOCK) {
            repository.updateStatus(mediaId, "SAVED_ONLY")
                .also { _ -> publishLatestLocked() }
        }

    /**
     * These aliases write the same statuses as includeInFrame and saveOnly.
     */
    fun showPhoto(mediaId: String) = includeInFrame(mediaId)
    fun showPhotoNow(mediaId: String): InboxMediaItem? = includeInFrameNow(mediaId)
    fun hidePhoto(mediaId: String) = saveOnly(mediaId)
    fun hidePhotoNow(mediaId: String): InboxMediaItem? = saveOnlyNow(mediaId)


    /** Removes the frame-owned copy and its metadata in the background. */
    fun deleteFromFrame(mediaId: String) { scope.launch { deleteFromFrameNow(mediaId) } }
    /** Synchronously deletes the frame-owned copy and its metadata. */
    fun deleteFromFrameNow(mediaId: String): Boolean = synchronized(SHARED_MUTATION_LOCK) {
        // An unknown id still clears its organization data and counts as deleted, so repeated or
        // stale deletes succeed.
        val item = repository.find(mediaId) ?: run {
            organizationRepository.deletePhotoOrganization(mediaId)
            publishLatestLocked()
            return@synchronized true
        }
        val mediaDeleted = storage.deleteStoredMedia(Uri.parse(item.mediaUri))
        // The entry and its organization data are dropped only after the stored file is gone. A
        // failed file delete keeps the entry so the delete can be retried.
        if (mediaDeleted) {
            repository.remove(mediaId)
            organizationRepository.deletePhotoOrganization(mediaId)
        }
        publishLatestLocked()
        // True only when the file was deleted and the entry is no longer found.
        mediaDeleted && repository.find(mediaId) == null
    }

    /**
     * The caller must hold SHARED_MUTATION_LOCK, which keeps published lists in the same order as
     * the writes.
     */
    private fun publishLatestLocked(): List<InboxMediaItem> =
        repository.list().also { latest -> sharedItems.value = latest }

    companion object {
        /**
         * These are shared by every instance, so all managers publish to one list and their
         * mutations run one at a time.
         */
        private val SHARED_MUTATION_LOCK = Any()
        private val sharedItems = MutableStateFlow(emptyList<InboxMediaItem>())
        @Volatile
        private var sharedInitialized = false
    }
}
