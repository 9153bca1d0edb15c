/*
 * Restores the frame's private Room catalog from recovery documents that FrameStorageMirror keeps
 * on persistent storage, and decides whether the app should sit in a recovery hold.
 * inspectAndProtect reads the mirror's inspection and sets the hold flag when the catalog has no
 * media rows (or a hold is already set) and storage shows a valid trial or family backup with
 * recoverable content. restoreTrial and restoreFamily both call restore, which checks the
 * inspection again, sets the hold and parses the catalog JSON. It resolves every media URI,
 * rewrites the five catalog tables in one transaction, then writes playback settings and clears
 * the hold. Origins, metadata, album covers and memberships are kept only when they point at media
 * or albums parsed in the same run.
 */
package com.example.bestphotoframe.foundation.storage

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.FrameAlbumEntity
import com.example.bestphotoframe.foundation.database.FrameInboxEntity
import com.example.bestphotoframe.foundation.database.FrameMediaOriginEntity
import com.example.bestphotoframe.foundation.database.FramePhotoAlbumEntity
import com.example.bestphotoframe.foundation.database.FramePhotoMetadataEntity
import com.example.bestphotoframe.foundation.database.RoomLegacyBootstrap
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleStore
import com.example.bestphotoframe.foundation.organization.FramePlaybackMediaMode
import com.example.bestphotoframe.foundation.organization.FramePlaybackSelectionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * Keeps only the application context, so the repository can outlive the Activity or Service that
 * created it.
 */
class FrameStorageRecoveryRepository(context: Context) {
    private val appContext = context.applicationContext

    init {
        // Runs before BestPhotoFrameDatabase.get, as in FrameInboxRepository, so a later migration
        // cannot replace the rows a restore writes.
        RoomLegacyBootstrap.ensure(appContext)
    }

    /**
     * Kotlin runs property initializers and init blocks in source order, so this must stay below
     * the init block for the bootstrap to run first.
     */
    private val database = BestPhotoFrameDatabase.get(appContext)
    /**
     * Read only by isFamilyAuthorized, which gates family restores.
     */
    private val lifecycleStore = FrameLifecycleStore(appContext)

    /**
     * True if any of the five catalog tables has a row; the || chain stops at the first non-empty
     * table. It blocks the calling thread until the counts return.
     */
    fun hasPrivateCatalogState(): Boolean = runBlocking(Dispatchers.IO) {
        database.frameInboxDao().count() > 0 ||
            database.frameMediaOriginDao().count() > 0 ||
            database.framePhotoMetadataDao().count() > 0 ||
            database.frameAlbumDao().count() > 0 ||
            database.framePhotoAlbumDao().count() > 0
    }

    /**
     * Writes the hold on every call, clearing it as well as setting it. Example: hold false, inbox
     * has 3 rows, so the first clause is false and the hold is written false. Hold true with a
     * VALID_FAMILY backup that has recoverable content, so it stays true.
     */
    fun inspectAndProtect(): FrameStorageRecoveryInspection {
        val inspection = FrameStorageMirror.inspectPersistentStorage(appContext)
        val shouldHold = (FrameStorageMirror.isRecoveryHold(appContext) || !hasPrivateCatalogState() ||
            runBlocking(Dispatchers.IO) { database.frameInboxDao().count() } == 0) &&
            inspection.state in setOf(
                FrameStorageRecoveryState.VALID_TRIAL,
                FrameStorageRecoveryState.VALID_FAMILY
            ) &&
            inspection.hasRecoverableContent()
        // Because false is written too, a previous hold is dropped once storage no longer shows a
        // valid, recoverable backup.
        FrameStorageMirror.setRecoveryHold(appContext, shouldHold)
        return inspection
    }

    /**
     * Counts only inbox rows; albums or metadata without media do not count as restored.
     */
    fun hasRestoredMedia(): Boolean = runBlocking(Dispatchers.IO) { database.frameInboxDao().count() > 0 }

    /**
     * A missing lifecycle state means not authorized. Otherwise the status must be BOUND
     * (case-insensitive) and the family id must match exactly.
     */
    fun isFamilyAuthorized(familyId: String): Boolean {
        val state = lifecycleStore.read() ?: return false
        return state.status.equals("BOUND", true) && state.familyId == familyId
    }

    /**
     * Needs no authorization check; restore still requires the storage inspection to report
     * VALID_TRIAL.
     */
    suspend fun restoreTrial(): FrameStorageRestoreResult {
        return restore(FrameStorageRecoveryState.VALID_TRIAL, familyId = null)
    }

    suspend fun restoreFamily(familyId: String): FrameStorageRestoreResult {
        // Throws IllegalArgumentException on the caller's thread, before any storage is read.
        require(isFamilyAuthorized(familyId)) { "family_recovery_not_authorized" }
        return restore(FrameStorageRecoveryState.VALID_FAMILY, familyId = familyId)
    }

    /**
     * Everything here runs on the IO dispatcher. Any require or parse failure throws out of the
     * call instead of returning a result.
     */
    private suspend fun restore(
        expectedState: FrameStorageRecoveryState,
        familyId: String?,
    ): FrameStorageRestoreResult = withContext(Dispatchers.IO) {
        val inspection = FrameStorageMirror.inspectPersistentStorage(appContext)
        // Storage is inspected again rather than trusting an earlier inspectAndProtect, so a
        // backup that changed in between is rejected.
        require(inspection.state == expectedState) { "recovery_mode_mismatch" }
        if (familyId != null) {
            require(inspection.familyId == familyId) { "recovery_family_mismatch" }
        }
        // Only treat the catalog as already present when media rows exist too.
        val keepExistingPrivateState = FrameStorageMirror.isRecoveryHold(appContext) ||
            database.frameInboxDao().count() == 0
        // Example: hold false and inbox has 2 rows, so this throws private_catalog_not_empty. Hold
        // false, inbox empty but one album row: keep is true, the check passes and the album is
        // deleted in the transaction below.
        require(keepExistingPrivateState || !hasPrivateCatalogState()) { "private_catalog_not_empty" }
        // Set before any parsing and cleared only at the very end, so a restore that throws leaves
        // the hold on.
        FrameStorageMirror.setRecoveryHold(appContext, true)

        val documents = FrameStorageMirror.readRecoveryDocuments(appContext)
            ?: throw IllegalStateException("recovery_documents_missing")
        // The JSONObject constructor throws JSONException on malformed text, which aborts the
        // restore.
        val catalog = JSONObject(documents.catalogJson)
        val mediaArray = catalog.optJSONArray("media") ?: JSONArray()
        val inbox = mutableListOf<FrameInboxEntity>()
        var unresolvedMedia = 0
        // Each entry must carry non-blank media_id, display_name, mime_type and media_uri, or
        // requiredString throws.
        for (index in 0 until mediaArray.length()) {
            val item = mediaArray.getJSONObject(index)
            val mediaId = item.requiredString("media_id")
            val displayName = item.requiredString("display_name")
            val mimeType = item.requiredString("mime_type")
            val originalUri = item.requiredString("media_uri")
            // The stored URI may be stale, so it is checked for readability and otherwise looked
            // up again in MediaStore.
            val resolvedUri = resolveStoredMediaUri(originalUri, displayName, mimeType)
            if (resolvedUri == null) {
                unresolvedMedia += 1
                continue
            }
            inbox += FrameInboxEntity(
                mediaId = mediaId,
                mediaUri = resolvedUri,
                displayName = displayName,
                mimeType = mimeType,
                sourceDeviceId = item.optString("source_device_id", "recovered").ifBlank { "recovered" },
                sizeBytes = item.optLong("size_bytes", 0L).coerceAtLeast(0L),
                sha256 = item.optString("sha256", ""),
                receivedAtEpochMillis = item.optLong("received_at_epoch_millis", 0L).coerceAtLeast(0L),
                status = item.optString("status", "FRAME_INCLUDED")
                    .takeIf { it in ALLOWED_MEDIA_STATUSES }
                    ?: "FRAME_INCLUDED",
            )
        }
        // A single unresolved item aborts the whole restore before the database is touched. A
        // result therefore always reports missingMediaCount as 0.
        require(unresolvedMedia == 0) {
            "recovery_media_unresolved:$unresolvedMedia/${mediaArray.length()}"
        }

        // Ids of the restored media; every child table below is filtered against this set, and
        // duplicate ids collapse into one entry.
        val mediaIds = inbox.mapTo(mutableSetOf()) { it.mediaId }
        val origins = parseOrigins(catalog.optJSONArray("media_origins"), mediaIds)
        val metadata = parseMetadata(catalog.optJSONArray("photo_metadata"), mediaIds)
        val albums = parseAlbums(catalog.optJSONArray("albums"), mediaIds)
        // Used to filter memberships and the saved active album.
        val albumIds = albums.mapTo(mutableSetOf()) { it.albumId }
        val memberships = parseMemberships(catalog.optJSONArray("album_memberships"), mediaIds, albumIds)

        // Deletes and inserts commit together; an exception inside rolls all of them back.
        database.runInTransaction {
            if (keepExistingPrivateState) {
                // Clear the media-scoped catalog before reinserting recovered rows.
                val db = database.openHelper.writableDatabase
                db.execSQL("DELETE FROM frame_photo_albums")
                db.execSQL("DELETE FROM frame_media_origins")
                db.execSQL("DELETE FROM frame_photo_metadata")
                db.execSQL("DELETE FROM frame_albums")
                db.execSQL("DELETE FROM frame_inbox")
            } else {
                // Re-checks emptiness inside the transaction so rows written since the earlier
                // check cause a rollback instead of being mixed with restored rows.
                require(
                    database.frameInboxDao().count() == 0 &&
                        database.frameMediaOriginDao().count() == 0 &&
                        database.framePhotoMetadataDao().count() == 0 &&
                        database.frameAlbumDao().count() == 0 &&
                        database.framePhotoAlbumDao().count() == 0
                ) { "private_catalog_changed_during_recovery" }
            }
            // insertAll is skipped for an empty list; the child lists are written one row at a
            // time with put.
            if (inbox.isNotEmpty()) database.frameInboxDao().insertAll(inbox)
            origins.forEach { database.frameMediaOriginDao().put(it) }
            metadata.forEach { database.framePhotoMetadataDao().put(it) }
            albums.forEach { database.frameAlbumDao().put(it) }
            memberships.forEach { database.framePhotoAlbumDao().put(it) }
        }

        // Written outside the transaction; a missing playback object gives no active album and
        // MIXED mode.
        val playback = catalog.optJSONObject("playback")
        val playbackStore = FramePlaybackSelectionStore(appContext)
        playbackStore.setActiveAlbumId(
            playback?.optNullableString("active_album_id")?.takeIf(albumIds::contains)
        )
        // The mode name must match an enum constant exactly, case included. Example: "mixed"
        // matches nothing and falls back to MIXED.
        val mediaMode = playback?.optString("media_mode", "")
            ?.let { name -> FramePlaybackMediaMode.values().firstOrNull { it.name == name } }
            ?: FramePlaybackMediaMode.MIXED
        playbackStore.setPlaybackMediaMode(mediaMode)

        // Reached only after the catalog and playback writes have finished without throwing.
        FrameStorageMirror.setRecoveryHold(appContext, false)
        FrameStorageRestoreResult(
            storageId = inspection.storageId ?: throw IllegalStateException("recovery_storage_id_missing"),
            restoredMediaCount = inbox.size,
            missingMediaCount = unresolvedMedia,
            restoredOriginCount = origins.size,
            restoredAlbumCount = albums.size,
            restoredMetadataCount = metadata.size,
            restoredMembershipCount = memberships.size,
        )
    }

    /**
     * Rows for unknown media are skipped before source_device_id is read. For kept rows, a source
     * key that is not 64 hex characters after lowercasing is skipped rather than failing. Example:
     * 64 uppercase hex digits pass after lowercasing.
     */
    private fun parseOrigins(array: JSONArray?, mediaIds: Set<String>): List<FrameMediaOriginEntity> {
        if (array == null) return emptyList()
        val origins = mutableListOf<FrameMediaOriginEntity>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val mediaId = item.requiredString("media_id")
            if (mediaId !in mediaIds) continue
            val sourceDeviceId = item.requiredString("source_device_id")
            val sourceKey = item.requiredString("source_key").lowercase(Locale.ROOT)
            if (!SOURCE_KEY_REGEX.matches(sourceKey)) continue
            origins += FrameMediaOriginEntity(
                mediaId = mediaId,
                sourceDeviceId = sourceDeviceId,
                sourceKey = sourceKey,
                linkedAtEpochMillis = item.optLong("linked_at_epoch_millis", 0L).coerceAtLeast(0L),
            )
        }
        return origins
    }

    /**
     * One metadata row per entry whose media was restored; absent, null or blank optional fields
     * become null.
     */
    private fun parseMetadata(
        array: JSONArray?,
        mediaIds: Set<String>,
    ): List<FramePhotoMetadataEntity> {
        if (array == null) return emptyList()
        val items = mutableListOf<FramePhotoMetadataEntity>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val mediaId = item.requiredString("media_id")
            if (mediaId !in mediaIds) continue
            items += FramePhotoMetadataEntity(
                mediaId = mediaId,
                title = item.optNullableString("title"),
                note = item.optNullableString("note"),
                capturedAtEpochMillis = item.optNullableLong("captured_at_epoch_millis"),
                locationText = item.optNullableString("location_text"),
                favorite = item.optBoolean("favorite", false),
                createdAtEpochMillis = item.optLong("created_at_epoch_millis", 0L).coerceAtLeast(0L),
                updatedAtEpochMillis = item.optLong("updated_at_epoch_millis", 0L).coerceAtLeast(0L),
            )
        }
        return items
    }

    /**
     * Albums are not filtered by media; only the cover is dropped, set to null, when its media was
     * not restored. A missing album_id or name throws.
     */
    private fun parseAlbums(array: JSONArray?, mediaIds: Set<String>): List<FrameAlbumEntity> {
        if (array == null) return emptyList()
        val items = mutableListOf<FrameAlbumEntity>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val cover = item.optNullableString("cover_media_id")
            items += FrameAlbumEntity(
                albumId = item.requiredString("album_id"),
                name = item.requiredString("name"),
                description = item.optNullableString("description"),
                coverMediaId = cover?.takeIf { it in mediaIds },
                startDateEpochMillis = item.optNullableLong("start_date_epoch_millis"),
                endDateEpochMillis = item.optNullableLong("end_date_epoch_millis"),
                locationText = item.optNullableString("location_text"),
                slideshowEnabled = item.optBoolean("slideshow_enabled", true),
                sortOrder = item.optInt("sort_order", 0),
                createdAtEpochMillis = item.optLong("created_at_epoch_millis", 0L).coerceAtLeast(0L),
                updatedAtEpochMillis = item.optLong("updated_at_epoch_millis", 0L).coerceAtLeast(0L),
            )
        }
        return items
    }

    /**
     * Both required strings are read before filtering, so an entry missing either one throws even
     * if it would be skipped.
     */
    private fun parseMemberships(
        array: JSONArray?,
        mediaIds: Set<String>,
        albumIds: Set<String>,
    ): List<FramePhotoAlbumEntity> {
        if (array == null) return emptyList()
        val items = mutableListOf<FramePhotoAlbumEntity>()
        for (index in 0 until array.length()) {
            val item = array.getJSONObject(index)
            val mediaId = item.requiredString("media_id")
            val albumId = item.requiredString("album_id")
            if (mediaId !in mediaIds || albumId !in albumIds) continue
            items += FramePhotoAlbumEntity(
                mediaId = mediaId,
                albumId = albumId,
                sortOrder = item.optInt("sort_order", 0),
                addedAtEpochMillis = item.optLong("added_at_epoch_millis", 0L).coerceAtLeast(0L),
            )
        }
        return items
    }

    /**
     * Tries the stored URI first. On Android 10 and later it falls back to a MediaStore search by
     * display name. On older versions an unreadable URI returns null, which fails the whole
     * restore.
     */
    private fun resolveStoredMediaUri(storedUri: String, displayName: String, mimeType: String): String? {
        val parsed = runCatching { Uri.parse(storedUri) }.getOrNull()
        if (parsed != null && canReadUri(parsed)) return parsed.toString()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return findMediaStoreUri(displayName, mimeType)?.toString()
        }
        return null
    }

    /**
     * For content URIs it opens and immediately closes an asset descriptor, and any exception
     * counts as unreadable. For file URIs it requires a regular file; other schemes are
     * unreadable.
     */
    private fun canReadUri(uri: Uri): Boolean = when (uri.scheme) {
        "content" -> runCatching {
            appContext.contentResolver.openAssetFileDescriptor(uri, "r")?.use { true } ?: false
        }.getOrDefault(false)
        "file" -> File(uri.path ?: return false).isFile
        else -> false
    }

    /**
     * Queries by exact DISPLAY_NAME with the newest _ID first and returns the first row under the
     * app's inbox folder. Example: "a.jpg" at "Pictures/BestPhotoFrame/Inbox/" matches, while the
     * same name under "Pictures/Other/" is skipped. Any query exception yields null.
     */
    private fun findMediaStoreUri(displayName: String, mimeType: String): Uri? {
        val isVideo = mimeType.startsWith("video/")
        val collection = if (isVideo) {
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        } else {
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        }
        // The MIME type picks both the collection and the folder, so a video is never found under
        // Pictures.
        val relativePrefix = if (isVideo) "Movies/BestPhotoFrame/Inbox" else "Pictures/BestPhotoFrame/Inbox"
        return runCatching {
            appContext.contentResolver.query(
                collection,
                arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH),
                "${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
                arrayOf(displayName),
                "${MediaStore.MediaColumns._ID} DESC",
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    // A null RELATIVE_PATH becomes empty and never matches the prefix.
                    val relativePath = cursor.getString(1).orEmpty()
                    if (relativePath.startsWith(relativePrefix)) {
                        return@use ContentUris.withAppendedId(collection, cursor.getLong(0))
                    }
                }
                null
            }
        }.getOrNull()
    }

    /**
     * A missing key makes getString throw JSONException. A value that is blank after trimming
     * throws recovery_<key>_missing, and the value is returned trimmed.
     */
    private fun JSONObject.requiredString(key: String): String {
        val value = getString(key).trim()
        if (value.isEmpty()) throw IllegalStateException("recovery_${key}_missing")
        return value
    }

    /**
     * An absent key, a JSON null or a blank string all give null; other values are trimmed.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key, "").trim().takeIf(String::isNotEmpty) else null

    /**
     * Absent or JSON null gives null; optLong falls back to 0 for a present value that cannot be
     * read as a number.
     */
    private fun JSONObject.optNullableLong(key: String): Long? =
        if (has(key) && !isNull(key)) optLong(key) else null

    companion object {
        private val SOURCE_KEY_REGEX = Regex("[0-9a-f]{64}")
        /**
         * The only statuses accepted from a backup; anything else is stored as FRAME_INCLUDED.
         */
        private val ALLOWED_MEDIA_STATUSES = setOf(
            "PENDING_REVIEW",
            "FRAME_INCLUDED",
            "SAVED_ONLY",
        )
    }
}
