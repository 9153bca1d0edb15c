/*
 * Mirrors the frame's database content into two JSON documents through FrameStorageDocumentStore.
 * The catalog holds media, origins, metadata, albums, memberships and the playback selection. The
 * manifest records identity, mode, counts and the catalog's SHA-256. Writes can be debounced,
 * immediate in the background, or synchronous on the caller's thread; all of them go through one
 * pending job guarded by scheduleLock and end in the synchronized writeSnapshot. A recovery hold
 * flag in shared preferences blocks every write while it is set, and the inspection path reads
 * both documents back and checks them before classifying them.
 */
package com.example.bestphotoframe.foundation.storage

import android.content.Context
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.FrameAlbumEntity
import com.example.bestphotoframe.foundation.database.FrameInboxEntity
import com.example.bestphotoframe.foundation.database.FrameMediaOriginEntity
import com.example.bestphotoframe.foundation.database.FramePhotoAlbumEntity
import com.example.bestphotoframe.foundation.database.FramePhotoMetadataEntity
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleStore
import com.example.bestphotoframe.foundation.organization.FramePlaybackSelectionStore
import com.example.bestphotoframe.foundation.reset.FrameContentResetStore
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

object FrameStorageMirror {
    /**
     * Written into the manifest; inspection accepts only schema 1 or 2 for both documents, so
     * raising either version above 2 makes freshly written documents fail with unsupported_schema.
     */
    private const val SNAPSHOT_SCHEMA_VERSION = 2
    private const val CATALOG_SCHEMA_VERSION = 2
    /**
     * A new requestRefresh inside this window cancels the waiting job and restarts the wait.
     */
    private const val DEBOUNCE_MILLIS = 750L

    /**
     * With SupervisorJob, a failing write job does not cancel the scope, so later requests can
     * still launch; the IO dispatcher suits the blocking database reads and file writes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val scheduleLock = Any()
    /**
     * Holds at most one scheduled write. It is replaced only under scheduleLock, so a new request
     * always supersedes the previous one.
     */
    @Volatile private var pendingJob: Job? = null

    /**
     * Debounces writes. For example, calls at 0, 300 and 600 ms leave only the last job alive,
     * which writes at about 1350 ms. Cancellation is cooperative and writeSnapshot has no
     * suspension points, so cancelling after the delay has elapsed does not stop a write already
     * running. Only the application context is captured by the job.
     */
    fun requestRefresh(context: Context) {
        val appContext = context.applicationContext
        synchronized(scheduleLock) {
            pendingJob?.cancel()
            pendingJob = scope.launch {
                delay(DEBOUNCE_MILLIS)
                writeSnapshotSafely(appContext)
            }
        }
    }

    /**
     * Any exception is discarded, so failures here reach no caller; refreshNow is the path that
     * reports success or failure.
     */
    internal fun writeSnapshotSafely(context: Context) {
        runCatching { writeSnapshot(context) }
    }

    /**
     * Same scheduling without the delay. It still cancels a pending debounced job, so that delayed
     * write is dropped in favour of this one.
     */
    fun refreshNowAsync(context: Context) {
        val appContext = context.applicationContext
        synchronized(scheduleLock) {
            pendingJob?.cancel()
            pendingJob = scope.launch { writeSnapshotSafely(appContext) }
        }
    }

    /**
     * Blocks the caller's thread. Returns true whenever writeSnapshot returns normally, including
     * when it skips because of the recovery hold or the empty-database rule, and false on any
     * exception. With forceEmpty set, an empty database still produces documents with empty arrays
     * and zero counts.
     */
    fun refreshNow(context: Context, forceEmpty: Boolean = false): Boolean {
        val appContext = context.applicationContext
        synchronized(scheduleLock) {
            pendingJob?.cancel()
            pendingJob = null
        }
        return runCatching {
            writeSnapshot(appContext, forceEmpty)
            true
        }.getOrElse { false }
    }

    /**
     * Synchronized on the object, so background jobs and refreshNow calls never write
     * concurrently. Steps: read the database and the previous manifest, derive identity fields,
     * then write the catalog and then the manifest.
     */
    @Synchronized
    private fun writeSnapshot(context: Context, forceEmpty: Boolean = false) {
        // Checked before anything is read, so forceEmpty does not override the hold.
        if (isRecoveryHold(context)) return
        val database = BestPhotoFrameDatabase.get(context)
        val inbox = database.frameInboxDao().listAll()
        val origins = database.frameMediaOriginDao().listAll()
        val metadata = database.framePhotoMetadataDao().listAll()
        val albums = database.frameAlbumDao().listAll()
        // Memberships are gathered per listed album, in album order; rows for albums not returned
        // by listAll are not exported.
        val memberships = albums.flatMap { database.framePhotoAlbumDao().listForAlbum(it.albumId) }
        val store = FrameStorageDocumentStore.create(context)
        // An unparseable previous manifest counts as absent, so identity restarts: a new storage
        // id, createdAt set to now and generation 1.
        val previousManifest = store.readText("manifest.json")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }

        // 強制指定がなく、DBが空で既存マニフェストもない場合は何も書き出さない。
        if (!forceEmpty &&
            inbox.isEmpty() &&
            origins.isEmpty() &&
            metadata.isEmpty() &&
            albums.isEmpty() &&
            memberships.isEmpty() &&
            previousManifest == null
        ) return

        val nowMillis = System.currentTimeMillis()
        val lifecycleState = FrameLifecycleStore(context).read()
        // Taken from the lifecycle state only when its status is BOUND (any case) and the id is
        // non-blank; otherwise the previous manifest's value is reused. Once a family id has been
        // written, later writes keep it and stay in FAMILY mode even if the lifecycle state is
        // missing or unbound.
        val familyId = (lifecycleState?.takeIf {
            it.status.equals("BOUND", ignoreCase = true)
        }?.familyId?.trim()?.takeIf { it.isNotEmpty() }
            ?: previousManifest?.optNullableString("family_id"))
        val mode = if (familyId != null) MODE_FAMILY else MODE_TRIAL
        // Kept across writes; a new UUID is drawn only when the previous value is missing or
        // blank. Inspection requires both documents to carry the same id.
        val storageId = previousManifest?.optString("storage_id", "")
            ?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString()
        // Preserved when positive; a missing or zero value becomes the current time.
        val createdAt = previousManifest?.optLong("created_at_epoch_millis", 0L)
            ?.takeIf { it > 0L } ?: nowMillis
        // Example: previous 5 gives 6, missing gives 1, and -3 is clamped to 0 and then gives 1.
        val catalogGeneration =
            (previousManifest?.optLong("catalog_generation", 0L)?.coerceAtLeast(0L) ?: 0L) + 1L
        val playback = FramePlaybackSelectionStore(context)
        val resetGeneration = FrameContentResetStore(context).generation()

        val catalog = JSONObject()
            .put("schema_version", CATALOG_SCHEMA_VERSION)
            .put("storage_id", storageId)
            .put("content_reset_generation", resetGeneration)
            .put("generated_at_epoch_millis", nowMillis)
            .put("media", JSONArray().apply {
                // Grouping lets each inbox row embed only its own origins; media with no origin
                // row get a null source_key and an empty source_keys. The same origins are also
                // listed flat under media_origins.
                val originsByMedia = origins.groupBy { it.mediaId }
                inbox.forEach { item ->
                    put(item.toCatalogJson(
                        origins = originsByMedia[item.mediaId].orEmpty()
                    ))
                }
            })
            .put("media_origins", JSONArray().apply {
                origins.forEach { origin -> put(origin.toCatalogJson()) }
            })
            .put("photo_metadata", JSONArray().apply {
                metadata.forEach { item -> put(item.toJson()) }
            })
            .put("albums", JSONArray().apply {
                albums.forEach { item -> put(item.toJson()) }
            })
            .put("album_memberships", JSONArray().apply {
                memberships.forEach { item -> put(item.toJson()) }
            })
            .put("playback", JSONObject()
                .putNullable("active_album_id", playback.getActiveAlbumId())
                .put("media_mode", playback.getPlaybackMediaMode().name))
        // The hash is taken over the exact UTF-8 bytes written, and inspection recomputes it from
        // the text read back.
        val catalogText = catalog.toString()
        val catalogBytes = catalogText.toByteArray(StandardCharsets.UTF_8)
        val catalogSha256 = catalogBytes.sha256()
        // Written before the manifest, whose hash and counts describe these bytes; until the
        // manifest write completes, the stored manifest still carries the previous catalog's hash.
        store.writeBytes("catalog.json", catalogBytes)

        val manifest = JSONObject()
            .put("schema_version", SNAPSHOT_SCHEMA_VERSION)
            .put("storage_id", storageId)
            .put("mode", mode)
            .putNullable("family_id", familyId)
            .putNullable(
                "frame_device_id",
                lifecycleState?.deviceId?.trim()?.takeIf { it.isNotEmpty() }
                    ?: previousManifest?.optNullableString("frame_device_id"),
            )
            .put("created_at_epoch_millis", createdAt)
            .put("updated_at_epoch_millis", nowMillis)
            .put("catalog_generation", catalogGeneration)
            .put("content_reset_generation", resetGeneration)
            .put("catalog_file", "catalog.json")
            .put("catalog_sha256", catalogSha256)
            .put("media_count", inbox.size)
            .put("origin_count", origins.size)
            .put("album_count", albums.size)
            .put("metadata_count", metadata.size)
            .put("membership_count", memberships.size)
            .put("contains_secret_credentials", false)
        val manifestText = manifest.toString()
        store.writeBytes("manifest.json", manifestText.toByteArray(StandardCharsets.UTF_8))
    }

    /**
     * commit writes synchronously and returns false on failure; that case throws
     * IllegalStateException so callers cannot assume the hold changed.
     */
    fun setRecoveryHold(context: Context, enabled: Boolean) {
        val saved = context.applicationContext
            .getSharedPreferences(RECOVERY_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_RECOVERY_HOLD, enabled)
            .commit()
        if (!saved) error("frame_storage_recovery_hold_persist_failed")
    }

    /**
     * Defaults to false when the flag has never been written.
     */
    fun isRecoveryHold(context: Context): Boolean = context.applicationContext
        .getSharedPreferences(RECOVERY_PREFS, Context.MODE_PRIVATE)
        .getBoolean(KEY_RECOVERY_HOLD, false)

    /**
     * Returns the raw texts without validation, or null if either file is missing;
     * inspectPersistentStorage performs the checks.
     */
    fun readRecoveryDocuments(context: Context): FrameStorageRecoveryDocuments? {
        val store = FrameStorageDocumentStore.create(context.applicationContext)
        val manifest = store.readText("manifest.json") ?: return null
        val catalog = store.readText("catalog.json") ?: return null
        return FrameStorageRecoveryDocuments(manifest, catalog)
    }

    /**
     * No manifest gives NONE, and a manifest without a catalog gives INVALID with catalog_missing.
     * Any parse error or failed check inside runCatching gives INVALID, with the exception message
     * as reason, or the class name when there is no message.
     */
    fun inspectPersistentStorage(context: Context): FrameStorageRecoveryInspection {
        val store = FrameStorageDocumentStore.create(context.applicationContext)
        val manifestText = store.readText("manifest.json")
            ?: return FrameStorageRecoveryInspection(
                state = FrameStorageRecoveryState.NONE,
            )
        val catalogText = store.readText("catalog.json")
            ?: return FrameStorageRecoveryInspection(
                state = FrameStorageRecoveryState.INVALID,
                reason = "catalog_missing",
            )
        return runCatching {
            val manifest = JSONObject(manifestText)
            val catalog = JSONObject(catalogText)
            val storageId = manifest.optString("storage_id", "").trim()
            require(storageId.isNotEmpty()) { "storage_id_missing" }
            // The catalog id is compared untrimmed against the trimmed manifest id.
            require(catalog.optString("storage_id", "") == storageId) { "storage_id_mismatch" }
            // Any change to the catalog text, even whitespace, alters these bytes and yields
            // catalog_sha256_mismatch.
            val catalogBytes = catalogText.toByteArray(StandardCharsets.UTF_8)
            require(manifest.optString("catalog_sha256", "") ==
                catalogBytes.sha256()) { "catalog_sha256_mismatch" }
            val manifestSchema = manifest.optInt("schema_version", 0)
            val catalogSchema = catalog.optInt("schema_version", 0)
            require(manifestSchema in 1..2 && catalogSchema in 1..2) {
                "unsupported_schema"
            }
            // Missing arrays count as empty, so a catalog without albums passes when album_count
            // is zero or absent.
            val media = catalog.optJSONArray("media") ?: JSONArray()
            val origins = catalog.optJSONArray("media_origins") ?: JSONArray()
            val albums = catalog.optJSONArray("albums") ?: JSONArray()
            val metadataRows = catalog.optJSONArray("photo_metadata") ?: JSONArray()
            val memberships = catalog.optJSONArray("album_memberships") ?: JSONArray()
            // media_count is mandatory: when it is absent the default -1 never equals a length, so
            // the check fails.
            require(manifest.optInt("media_count", -1) == media.length()) {
                "media_count_mismatch"
            }
            // The remaining counts are checked only when the manifest has them.
            if (manifest.has("origin_count")) {
                require(manifest.optInt("origin_count", -1) == origins.length()) {
                    "origin_count_mismatch"
                }
            }
            if (manifest.has("album_count")) {
                require(manifest.optInt("album_count", -1) == albums.length()) {
                    "album_count_mismatch"
                }
            }
            if (manifest.has("metadata_count")) {
                require(manifest.optInt("metadata_count", -1) == metadataRows.length()) {
                    "metadata_count_mismatch"
                }
            }
            if (manifest.has("membership_count")) {
                require(manifest.optInt("membership_count", -1) ==
                    memberships.length()) { "membership_count_mismatch" }
            }
            // Case-insensitive substring search over both full texts, including user-entered names
            // and notes; an album named "Refresh_Token trip" makes the storage INVALID.
            require(FORBIDDEN_SECRET_MARKERS.none { marker ->
                manifestText.contains(marker, ignoreCase = true) ||
                    catalogText.contains(marker, ignoreCase = true)
            }) { "forbidden_secret_marker" }
            // Uppercased with Locale.ROOT, so a stored "family" or "trial" is still accepted.
            val mode = manifest.optString("mode", "").uppercase(Locale.ROOT)
            val familyId = manifest.optNullableString("family_id")
            when (mode) {
                MODE_FAMILY -> {
                    // optNullableString turns a blank id into null, so a blank family id also
                    // fails here.
                    require(familyId != null) { "family_id_missing" }
                    FrameStorageRecoveryInspection(
                        state = FrameStorageRecoveryState.VALID_FAMILY,
                        storageId = storageId,
                        familyId = familyId,
                        mediaCount = media.length(),
                        originCount = origins.length(),
                        albumCount = albums.length(),
                        metadataCount = metadataRows.length(),
                        membershipCount = memberships.length(),
                        catalogGeneration = manifest.optLong("catalog_generation", 0L),
                        contentResetGeneration = manifest.optLong("content_reset_generation", 0L),
                    )
                }
                MODE_TRIAL -> {
                    // A trial snapshot must carry no non-blank family id.
                    require(familyId == null) { "trial_has_family" }
                    FrameStorageRecoveryInspection(
                        state = FrameStorageRecoveryState.VALID_TRIAL,
                        storageId = storageId,
                        mediaCount = media.length(),
                        originCount = origins.length(),
                        albumCount = albums.length(),
                        metadataCount = metadataRows.length(),
                        membershipCount = memberships.length(),
                        catalogGeneration = manifest.optLong("catalog_generation", 0L),
                        contentResetGeneration = manifest.optLong("content_reset_generation", 0L),
                    )
                }
                else -> error("invalid_mode")
            }
        }.getOrElse { error ->
            FrameStorageRecoveryInspection(
                state = FrameStorageRecoveryState.INVALID,
                reason = error.message ?: error.javaClass.simpleName,
            )
        }
    }

    /**
     * source_key is the first origin's key or JSON null; source_keys lists every origin key in the
     * order given.
     */
    private fun FrameInboxEntity.toCatalogJson(origins: List<FrameMediaOriginEntity> = emptyList()): JSONObject = JSONObject()
        .put("media_id", mediaId)
        .put("media_uri", mediaUri)
        .put("display_name", displayName)
        .put("mime_type", mimeType)
        .put("source_device_id", sourceDeviceId)
        .putNullable("source_key", origins.firstOrNull()?.sourceKey)
        .put("source_keys", JSONArray().apply {
            origins.forEach { put(it.sourceKey) }
        })
        .put("size_bytes", sizeBytes)
        .put("sha256", sha256)
        .put("received_at_epoch_millis", receivedAtEpochMillis)
        .put("status", status)

    /**
     * Same fields appear under media_origins for each origin row.
     */
    private fun FrameMediaOriginEntity.toCatalogJson(): JSONObject = JSONObject()
        .put("media_id", mediaId)
        .put("source_device_id", sourceDeviceId)
        .put("source_key", sourceKey)
        .put("linked_at_epoch_millis", linkedAtEpochMillis)

    private fun FramePhotoMetadataEntity.toJson(): JSONObject = JSONObject()
        .put("media_id", mediaId)
        .putNullable("title", title)
        .putNullable("note", note)
        .putNullable("captured_at_epoch_millis", capturedAtEpochMillis)
        .putNullable("location_text", locationText)
        .put("favorite", favorite)
        .put("created_at_epoch_millis", createdAtEpochMillis)
        .put("updated_at_epoch_millis", updatedAtEpochMillis)

    private fun FrameAlbumEntity.toJson(): JSONObject = JSONObject()
        .put("album_id", albumId)
        .put("name", name)
        .putNullable("description", description)
        .putNullable("cover_media_id", coverMediaId)
        .putNullable("start_date_epoch_millis", startDateEpochMillis)
        .putNullable("end_date_epoch_millis", endDateEpochMillis)
        .putNullable("location_text", locationText)
        .put("slideshow_enabled", slideshowEnabled)
        .put("sort_order", sortOrder)
        .put("created_at_epoch_millis", createdAtEpochMillis)
        .put("updated_at_epoch_millis", updatedAtEpochMillis)

    private fun FramePhotoAlbumEntity.toJson(): JSONObject = JSONObject()
        .put("media_id", mediaId)
        .put("album_id", albumId)
        .put("sort_order", sortOrder)
        .put("added_at_epoch_millis", addedAtEpochMillis)

    /**
     * Produces 64 lowercase hex characters; masking with 0xff turns a byte of -1 into 255 and so
     * "ff" instead of a sign-extended value.
     */
    private fun ByteArray.sha256(): String =
        MessageDigest.getInstance("SHA-256").digest(this)
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

    /**
     * org.json's put with a null value removes the key, so JSON null is stored to keep the key
     * present.
     */
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject =
        put(name, value ?: JSONObject.NULL)

    /**
     * Returns null for an absent key, JSON null or a blank string; otherwise the trimmed value,
     * e.g. "  abc " gives "abc".
     */
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) optString(name, "").trim().takeIf { it.isNotEmpty() } else null

    /**
     * The preferences file and key are shared by setRecoveryHold and isRecoveryHold.
     */
    private const val RECOVERY_PREFS = "bpf_frame_storage_recovery"
    private const val KEY_RECOVERY_HOLD = "recovery_hold"
    /**
     * Written by writeSnapshot and matched by inspection after uppercasing.
     */
    private const val MODE_FAMILY = "FAMILY"
    private const val MODE_TRIAL = "TRIAL"
    /**
     * Any of these appearing anywhere in either document makes inspection return INVALID with
     * forbidden_secret_marker.
     */
    private val FORBIDDEN_SECRET_MARKERS = listOf(
        "access_token",
        "refresh_token",
        "device_credential",
        "trust_secret",
        "lifecycle_token",
    )

    private const val MANIFEST_FILE = "manifest.json"
    private const val CATALOG_FILE = "catalog.json"
}
