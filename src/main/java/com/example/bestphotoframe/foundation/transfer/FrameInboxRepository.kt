/*
 * Stores received inbox media in a Room database and keeps a JSON copy of the newest rows in
 * SharedPreferences. Construction runs the legacy bootstrap, opens the database and starts orphan
 * recovery in the background. If recovery finds anything, its callback rewrites the mirror under
 * the same instance lock. Public methods are synchronized on the instance and block the calling
 * thread on the IO dispatcher until the database call returns. Each write follows one order:
 * persist the row, rewrite the preferences copy, then ask FrameStorageMirror for a refresh.
 */
package com.example.bestphotoframe.foundation.transfer

import android.content.Context
import android.content.SharedPreferences
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.FrameInboxEntity
import com.example.bestphotoframe.foundation.database.FrameMediaOriginEntity
import com.example.bestphotoframe.foundation.database.RoomLegacyBootstrap
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

class FrameInboxRepository(context: Context) {

    private val appContext = context.applicationContext
    private val preferences: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val database: BestPhotoFrameDatabase

    init {
        RoomLegacyBootstrap.ensure(appContext)
        database = BestPhotoFrameDatabase.get(appContext)
        // The callback locks on the repository instance, the same monitor the @Synchronized
        // methods use, so a recovery-driven mirror rewrite cannot interleave with add or remove.
        LegacyFrameInboxOrphanRecovery(appContext, database).startAsync { result ->
            if (result.recoveredCount > 0) synchronized(this) {
                mirrorRecentLegacy()
                FrameStorageMirror.requestRefresh(appContext)
            }
        }
    }

    @Synchronized
    fun add(item: InboxMediaItem) {
        persistOne(item)
        mirrorRecentLegacy()
    }

    @Synchronized
    fun updateMediaDescriptor(mediaId: String, displayName: String, mimeType: String): InboxMediaItem? {
        val existing = find(mediaId) ?: return null
        // The display name is cut to 200 characters and falls back to the old name when blank. A
        // MIME type is kept only with an image/ or video/ prefix, so "application/pdf" leaves the
        // stored type unchanged.
        val updated = existing.copy(
            displayName = displayName.take(200).ifBlank { existing.displayName }
        ).copy(
            mimeType = mimeType.takeIf { it.startsWith("image/") || it.startsWith("video/") } ?: existing.mimeType
        )
        persistOne(updated)
        mirrorRecentLegacy()
        return updated
    }

    @Synchronized
    fun updateStatus(mediaId: String, status: String): InboxMediaItem? {
        // Validation runs before the lookup, so a bad status throws even when the media id does
        // not exist.
        if (status !in ALLOWED_STATUSES) throw IllegalArgumentException("invalid_media_status")
        val existing = find(mediaId) ?: return null
        val updated = existing.copy(status = status)
        persistOne(updated)
        mirrorRecentLegacy()
        return updated
    }

    @Synchronized
    fun remove(mediaId: String): Boolean {
        // Origin links are deleted only when an inbox row was actually removed. The two deletes
        // run as separate blocking calls, not one transaction.
        val removed = runBlocking(Dispatchers.IO) { database.frameInboxDao().deleteByMediaId(mediaId) > 0 }
        if (removed) {
            runBlocking(Dispatchers.IO) { database.frameMediaOriginDao().deleteForMedia(mediaId) }
            mirrorRecentLegacy()
            FrameStorageMirror.requestRefresh(appContext)
        }
        return removed
    }

    @Synchronized
    fun find(mediaId: String): InboxMediaItem? = runBlocking(Dispatchers.IO) {
        database.frameInboxDao().findByMediaId(mediaId)?.toModel()
    }

    @Synchronized
    fun findEquivalentCompletedMedia(
        sourceDeviceId: String,
        sizeBytes: Long,
        sha256: String
    ): InboxMediaItem? = runBlocking(Dispatchers.IO) {
        database.frameInboxDao().findEquivalent(sourceDeviceId, sizeBytes, sha256)?.toModel()
    }

    @Synchronized
    fun linkOrigin(mediaId: String, sourceDeviceId: String, sourceKey: String) {
        // The key is trimmed and lowercased first, so a padded uppercase key passes as long as it
        // is 64 hex characters.
        val normalized = sourceKey.trim().lowercase(Locale.ROOT)
        require(normalized.matches(SOURCE_KEY_REGEX)) { "invalid_source_key" }
        runBlocking(Dispatchers.IO) {
            database.frameMediaOriginDao().put(
                FrameMediaOriginEntity(
                    mediaId = mediaId,
                    sourceDeviceId = sourceDeviceId,
                    sourceKey = normalized,
                    linkedAtEpochMillis = System.currentTimeMillis()
                )
            )
        }
        FrameStorageMirror.requestRefresh(appContext)
    }

    @Synchronized
    fun list(): List<InboxMediaItem> = runBlocking(Dispatchers.IO) {
        database.frameInboxDao().listAll().map { it.toModel() }
    }

    @Synchronized
    fun listPage(offset: Int, limit: Int): List<InboxMediaItem> = runBlocking(Dispatchers.IO) {
        // Bad paging input is clamped rather than rejected: offset -5 becomes 0, and limit 0
        // becomes 1.
        database.frameInboxDao().listPage(offset.coerceAtLeast(0), limit.coerceAtLeast(1))
            .map { it.toModel() }
    }

    @Synchronized
    fun sourceKeysForDevice(sourceDeviceId: String, mediaIds: Set<String>): Map<String, String> {
        if (sourceDeviceId.isBlank() || mediaIds.isEmpty()) return emptyMap()
        return runBlocking(Dispatchers.IO) {
            // Every origin row is loaded and filtered in memory. If one media id has several rows
            // for the device, associate keeps the last one.
            database.frameMediaOriginDao().listAll()
                .asSequence()
                .filter { it.sourceDeviceId == sourceDeviceId && it.mediaId in mediaIds }
                .associate { it.mediaId to it.sourceKey }
        }
    }

    @Synchronized
    fun count(): Int = runBlocking(Dispatchers.IO) { database.frameInboxDao().count() }

    @Synchronized
    fun clearAllRecordsAfterStorageCleared() {
        runBlocking(Dispatchers.IO) {
            // Origins and inbox rows are cleared in one transaction, so neither table is left
            // populated without the other.
            database.runInTransaction {
                database.frameMediaOriginDao().deleteAll()
                database.frameInboxDao().deleteAll()
            }
        }
        mirrorRecentLegacy()
        FrameStorageMirror.requestRefresh(appContext)
    }

    /**
     * This method is not synchronized; it only forwards an asynchronous refresh request.
     */
    fun refreshPersistentStorageSnapshot() {
        FrameStorageMirror.refreshNowAsync(appContext)
    }

    @Synchronized
    fun listRecent(limit: Int = DEFAULT_RECENT_STATE_ITEMS): List<InboxMediaItem> {
        // The limit is clamped to the range 1 to 1000, so a request for 5000 returns at most 1000
        // items from the start of the list order.
        return listPage(0, limit.coerceIn(1, MAX_RECENT_STATE_ITEMS))
    }

    /**
     * Both add and updates go through this single insert path, followed by a storage refresh
     * request.
     */
    private fun persistOne(item: InboxMediaItem) {
        runBlocking(Dispatchers.IO) {
            database.frameInboxDao().insertAll(listOf(toEntity(item)))
        }
        FrameStorageMirror.requestRefresh(appContext)
    }

    private fun mirrorRecentLegacy() {
        // The legacy copy holds at most the first 500 items of the listPage order and is rebuilt
        // in full on each call.
        mirrorToLegacyPreferences(listRecent(MAX_LEGACY_ITEMS))
    }

    private fun mirrorToLegacyPreferences(items: List<InboxMediaItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("mediaId", item.mediaId)
                    .put("mediaUri", item.mediaUri)
                    .put("displayName", item.displayName)
                    .put("mimeType", item.mimeType)
                    .put("sourceDeviceId", item.sourceDeviceId)
                    .put("sizeBytes", item.sizeBytes)
                    .put("sha256", item.sha256)
                    .put("receivedAt", item.receivedAtEpochMillis)
                    .put("status", item.status)
            )
        }
        // commit writes synchronously and replaces the whole stored array, so readers of the
        // preferences see either the old list or the new one.
        preferences.edit().putString(KEY_ITEMS, array.toString()).commit()
    }

    /**
     * Field-for-field copy; the JSON mirror stores receivedAtEpochMillis under the shorter key
     * "receivedAt".
     */
    private fun FrameInboxEntity.toModel() = InboxMediaItem(
        mediaId = mediaId,
        mediaUri = mediaUri,
        displayName = displayName,
        mimeType = mimeType,
        sourceDeviceId = sourceDeviceId,
        sizeBytes = sizeBytes,
        sha256 = sha256,
        receivedAtEpochMillis = receivedAtEpochMillis,
        status = status
    )

    private fun toEntity(item: InboxMediaItem) = FrameInboxEntity(
        mediaId = item.mediaId,
        mediaUri = item.mediaUri,
        displayName = item.displayName,
        mimeType = item.mimeType,
        sourceDeviceId = item.sourceDeviceId,
        sizeBytes = item.sizeBytes,
        sha256 = item.sha256,
        receivedAtEpochMillis = item.receivedAtEpochMillis,
        status = item.status
    )

    companion object {
        private const val PREFS_NAME = "bpf_frame_inbox"
        private const val KEY_ITEMS = "items"
        private const val DEFAULT_RECENT_STATE_ITEMS = 500
        private const val MAX_RECENT_STATE_ITEMS = 1000
        private const val MAX_LEGACY_ITEMS = 500
        // These are the only values updateStatus accepts; any other string throws.
        private val ALLOWED_STATUSES = setOf(
            "PENDING_REVIEW",
            "FRAME_INCLUDED",
            "SAVED_ONLY"
        )
        // Source keys must be exactly 64 lowercase hex characters after normalization.
        private val SOURCE_KEY_REGEX = Regex("[0-9a-f]{64}")
    }
}
