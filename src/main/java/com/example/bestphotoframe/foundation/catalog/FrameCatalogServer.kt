/*
 * Runs a TCP listener on a fixed port that serves a photo frame's catalog to paired devices, with
 * one request line and one reply line per connection. Each request is parsed, then rejected if
 * stale, replayed or wrongly signed for the sender's trust secret. A valid request is dispatched
 * by command name to a handler that reads or changes inbox, album, playback, metadata, thumbnail
 * or commercial state. The handler's JSON becomes a signed success line, and any exception becomes
 * an error line with a sanitized message. start opens the listener and stop closes it, which ends
 * the accept loop; all connection coroutines share the replay-id set.
 */
package com.example.bestphotoframe.foundation.catalog

import android.content.Context
import android.net.Uri
import android.os.Build
import com.example.bestphotoframe.foundation.commercial.CommercialDeviceIdentityProvider
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementRepository
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementStore
import com.example.bestphotoframe.foundation.organization.FrameAlbum
import com.example.bestphotoframe.foundation.organization.FramePlaybackSelectionStore
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import com.example.bestphotoframe.foundation.reset.FrameContentResetStore
import com.example.bestphotoframe.foundation.transfer.FrameInboxRepository
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.TransferWire
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Collections
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers signed catalog requests from trusted paired devices over a line-based socket protocol.
 */
class FrameCatalogServer(context: Context) {
    private val appContext = context.applicationContext
    private val trustStore = TrustedDeviceStore(appContext)
    private val inboxRepository = FrameInboxRepository(appContext)
    private val reviewManager = FrameReviewManager(appContext)
    private val organizationRepository = PhotoOrganizationRepository(appContext)
    private val playbackSelectionStore = FramePlaybackSelectionStore(appContext)
    private val thumbnailProvider = FrameThumbnailProvider(appContext)
    /**
     * SupervisorJob keeps one failing connection coroutine from cancelling the accept loop or
     * other connections; the IO dispatcher suits the blocking accept, socket reads and storage
     * calls made here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds ids of verified requests; mutableSetOf keeps insertion order, so iterating from the
     * start reaches the oldest ids first, which the trimming in handle relies on.
     */
    private val seenRequestIds = Collections.synchronizedSet(mutableSetOf<String>())

    /**
     * Volatile so that isHealthy and stop, called from other threads, see the socket stored by
     * start.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null

    /**
     * Returns the bound port on success, or -1 when socket creation or binding throws, for example
     * when the port is already taken. Calling stop first means a restart never leaves an earlier
     * listener open.
     */
    fun start(): Int {
        stop()
        return try {
            val socket = ServerSocket().apply {
                // reuseAddress must be set before bind; it lets a restart rebind the port while
                // the previous socket may still be lingering.
                reuseAddress = true
                // Fixed catalog listening port
                bind(InetSocketAddress(42179))
            }
            serverSocket = socket
            // The accept loop runs in the IO scope, so start returns as soon as the port is bound.
            scope.launch { acceptLoop(socket) }
            socket.localPort
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Reports false after stop, because stop clears the field before closing.
     */
    fun isHealthy(): Boolean {
        val socket = serverSocket
        return socket != null && socket.isBound && !socket.isClosed
    }

    fun stop() {
        val socket = serverSocket
        // The field is cleared before closing so isHealthy reports false at once; errors from
        // close are ignored.
        serverSocket = null
        if (socket != null) runCatching { socket.close() }
    }

    /**
     * Runs until the socket closes. Closing it from stop makes accept throw, which breaks the
     * loop. Each client gets its own coroutine, so a slow client cannot hold up later connections.
     */
    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            val client = try {
                server.accept()
            } catch (e: Exception) {
                break
            }
            scope.launch { handle(client) }
        }
    }

    private fun handle(client: Socket) {
        // use closes the client socket on every path, including after an error reply has been
        // written.
        client.use { socket ->
            socket.soTimeout = SOCKET_TIMEOUT_MS
            val input = socket.getInputStream()
            val output = socket.getOutputStream()
            // Echoed in error replies when parsing fails before the real request id is known.
            var requestId = "unknown"
            try {
                val request = FrameCatalogWire.parseRequest(
                    TransferWire.readLine(input, MAX_WIRE_LINE_BYTES)
                )
                requestId = request.requestId
                // Rejects requests whose timestamp is more than two minutes from the local clock
                // in either direction. Example: a request stamped 150000 ms ago gives 150000 >
                // 120000, so it fails as stale_catalog_request.
                if (abs(System.currentTimeMillis() - request.timestampEpochMillis) > MAX_CLOCK_SKEW_MS)
                    throw IllegalArgumentException("stale_catalog_request")
                // This cheap early check only reads the set. Ids are recorded only after signature
                // verification, so unverified requests cannot fill or evict the cache.
                synchronized(seenRequestIds) {
                    if (seenRequestIds.contains(request.requestId)) throw IllegalArgumentException("replayed_catalog_request")
                }
                // A sender with no stored trust secret gets a SecurityException, which becomes an
                // untrusted_catalog_client error reply.
                val trustSecret = trustStore.loadTrustSecret(request.sourceDeviceId)
                    ?: throw SecurityException("untrusted_catalog_client")
                if (!FrameCatalogWire.verifyRequest(request, trustSecret))
                    throw IllegalArgumentException("invalid_catalog_signature")
                // Remember only verified request ids, dropping the oldest beyond the cache size
                synchronized(seenRequestIds) {
                    // The check is repeated under the lock because two concurrent requests with
                    // the same id can both pass the first check; add returns false for whichever
                    // arrives second.
                    if (!seenRequestIds.add(request.requestId)) throw IllegalArgumentException("replayed_catalog_request")
                    // Trims the cache to 256 entries by removing from the front. Example: after
                    // the 257th add, one pass removes the oldest id.
                    while (seenRequestIds.size > MAX_REPLAY_CACHE) {
                        val it = seenRequestIds.iterator()
                        if (!it.hasNext()) break
                        it.next(); it.remove()
                    }
                }
                // The payload is decoded only after the signature has been verified.
                val payload = FrameCatalogWire.requestPayload(request)
                // Every handler returns a JSONObject or throws. Unknown command names throw, so
                // the client receives an unsupported_catalog_command error.
                val result = when (request.command) {
                    "CAPABILITIES" -> capabilities()
                    "LIST_PHOTOS" -> listPhotos(payload, request.sourceDeviceId)
                    "GET_COMMERCIAL_DEVICE_STATUS" -> commercialDeviceStatus()
                    "REFRESH_COMMERCIAL_ENTITLEMENT" -> refreshCommercialEntitlement()
                    "LIST_ALBUMS" -> listAlbums()
                    "UPSERT_ALBUM" -> upsertAlbum(payload)
                    "DELETE_ALBUM" -> deleteAlbum(payload)
                    "SET_PHOTO_ALBUMS" -> setPhotoAlbums(payload)
                    "GET_PLAYBACK_SOURCE" -> getPlaybackSource()
                    "SET_PLAYBACK_SOURCE" -> setPlaybackSource(payload)
                    "UPDATE_PHOTO_NOTE" -> updatePhotoNote(payload)
                    "GET_THUMBNAIL" -> getThumbnail(payload)
                    "SET_PHOTO_VISIBILITY" -> setPhotoVisibility(payload)
                    "DELETE_PHOTO" -> deletePhoto(payload)
                    "REVIEW_PHOTO" -> reviewPhoto(payload)
                    else -> throw IllegalStateException("unsupported_catalog_command")
                }
                // The success line is signed with the same trust secret and carries the command,
                // the request id and a fresh timestamp.
                TransferWire.writeLine(
                    output,
                    FrameCatalogWire.encodeSuccess(request.command, request.requestId, System.currentTimeMillis(), result, trustSecret)
                )
            } catch (error: Exception) {
                // Failures from parsing, the checks and the handlers all end here. The error line
                // is built without the trust secret.
                TransferWire.writeLine(output, FrameCatalogWire.encodeError(requestId, sanitizeError(error)))
            }
        }
    }

    /**
     * Advertises protocol limits and the accepted commands; the commands list mirrors the dispatch
     * in handle, so a new command needs both places. contentResetGeneration is read fresh on each
     * call, and the feature strings are returned as fixed tokens.
     */
    private fun capabilities(): JSONObject = JSONObject()
        .put("protocolVersion", 1)
        .put("contentResetGeneration", FrameContentResetStore(appContext).generation())
        .put("maxPageSize", MAX_PAGE_SIZE)
        .put("maxThumbnailPx", 384)
        .put(
            "commands",
            JSONArray()
                .put("CAPABILITIES")
                .put("LIST_PHOTOS")
                .put("LIST_ALBUMS")
                .put("GET_THUMBNAIL")
                .put("SET_PHOTO_VISIBILITY")
                .put("DELETE_PHOTO")
                .put("REVIEW_PHOTO")
                .put("UPSERT_ALBUM")
                .put("DELETE_ALBUM")
                .put("SET_PHOTO_ALBUMS")
                .put("GET_PLAYBACK_SOURCE")
                .put("SET_PLAYBACK_SOURCE")
                .put("UPDATE_PHOTO_NOTE")
                .put("GET_COMMERCIAL_DEVICE_STATUS")
                .put("REFRESH_COMMERCIAL_ENTITLEMENT")
        )
        .put(
            "features",
            JSONArray()
                .put("photo.visibility.v1")
                .put("photo.delete.v1")
                .put("album.manage.v1")
                .put("playback.source.v1")
                .put("photo.story.v1")
                .put("device.ad_free.v1")
                .put("F22_ORIGIN_PROOF_V1")
        )
        .put("legacyCommands", JSONArray().put("REVIEW_PHOTO"))

    /**
     * If the identity cannot be resolved, the failure becomes an error reply. The entitlement
     * state is reported by its enum name.
     */
    private fun commercialDeviceStatus(): JSONObject {
        val identity = CommercialDeviceIdentityProvider(appContext).resolve()
            .getOrElse { throw IllegalStateException("commercial_device_identity_unavailable") }
        val state = CommercialEntitlementStore(appContext).state()
        return JSONObject()
            .put("commercialDeviceId", identity.commercialDeviceId)
            .put("model", Build.MODEL)
            .put("entitlementState", state.name)
    }

    /**
     * The refresh blocks the calling coroutine on the IO dispatcher. adFree is true only when the
     * state's name is exactly AD_FREE.
     */
    private fun refreshCommercialEntitlement(): JSONObject {
        val state = CommercialEntitlementRepository(appContext)
            .refreshLocalDeviceStatusBlocking()
            .getOrElse { throw IllegalStateException("commercial_entitlement_refresh_failed") }
        return JSONObject().put("entitlementState", state.name).put("adFree", state.name == "AD_FREE")
    }

    /**
     * A negative offset becomes 0, and limit is clamped to 1..100, defaulting to 50. Example:
     * offset -5 with limit 500 reads from 0 with a page of 100.
     */
    private fun listPhotos(payload: JSONObject, requestingDeviceId: String): JSONObject {
        val offset = payload.optInt("offset", 0).coerceAtLeast(0)
        val limit = payload.optInt("limit", DEFAULT_PAGE_SIZE).coerceIn(1, MAX_PAGE_SIZE)
        val total = inboxRepository.count()
        val page = inboxRepository.listPage(offset, limit)
        // Source keys are looked up only for the media ids on this page, and only those the
        // requesting device sent.
        val storedIdsForRequester = inboxRepository.sourceKeysForDevice(
            requestingDeviceId,
            page.mapTo(HashSet()) { it.mediaId }
        )
        val items = JSONArray()
        page.forEach {
            val metadata = organizationRepository.getPhotoMetadata(it.mediaId)
            val albumIds = JSONArray()
            organizationRepository.listAlbumsForPhoto(it.mediaId).forEach { membership -> albumIds.put(membership.albumId) }
            // storedNow needs both a source key recorded for this requester and media that can
            // actually be read. When storedNow is false, org.json put with a null value drops
            // sourceKey entirely rather than writing JSON null.
            val storedNow = storedIdsForRequester[it.mediaId] != null && isActualMediaReadable(it.mediaUri)
            items.put(
                JSONObject()
                    .put("storedNow", storedNow)
                    .put("sourceKey", if (storedNow) storedIdsForRequester[it.mediaId] else null)
                    .put("mediaId", it.mediaId)
                    .put("displayName", it.displayName)
                    .put("mimeType", it.mimeType)
                    .put("sizeBytes", it.sizeBytes)
                    .put("receivedAtEpochMillis", it.receivedAtEpochMillis)
                    .put("status", it.status)
                    .putNullable("title", metadata.title)
                    .putNullable("note", metadata.note)
                    .putNullable("capturedAtEpochMillis", metadata.capturedAtEpochMillis)
                    .putNullable("locationText", metadata.locationText)
                    .put("favorite", metadata.favorite)
                    .put("metadataUpdatedAtEpochMillis", metadata.updatedAtEpochMillis)
                    .put("albumIds", albumIds)
            )
        }
        // Example: offset 90 with 10 items and total 100 gives 100, which is not below 100, so
        // nextOffset is JSON null and marks the last page.
        return JSONObject()
            .put("items", items)
            .put("total", total)
            .putNullable("nextOffset", (offset + page.size).takeIf { it < total })
    }

    /**
     * For file URIs the file must be a readable regular file longer than zero bytes. For content
     * URIs at least one byte must be readable. Any other scheme, or any exception, yields false.
     */
    private fun isActualMediaReadable(mediaUri: String): Boolean = runCatching {
        val parsed = Uri.parse(mediaUri)
        when (parsed.scheme?.lowercase(Locale.ROOT)) {
            "file" -> parsed.path?.let(::File)?.let { it.isFile && it.length() > 0L && it.canRead() } ?: false
            "content" -> appContext.contentResolver.openInputStream(parsed)?.use { it.read() != -1 } ?: false
            else -> false
        }
    }.getOrDefault(false)

    private fun listAlbums(): JSONObject {
        val items = JSONArray()
        organizationRepository.listAlbums().forEach { items.put(albumJson(it)) }
        return JSONObject().put("items", items)
    }

    /**
     * A missing or blank albumId creates an album, and any other id updates that album while
     * keeping its other fields. If the description key is absent the old description stays; if it
     * is present but blank the description is cleared to null.
     */
    private fun upsertAlbum(payload: JSONObject): JSONObject {
        val name = payload.getString("name").trim()
        if (name.isEmpty()) throw IllegalArgumentException("album_name_required")
        val albumId = payload.optString("albumId").trim().ifEmpty { null }
        val description = if (payload.has("description")) payload.optString("description").trim().ifEmpty { null } else null
        val album = if (albumId == null) {
            organizationRepository.createAlbum(name, description)
        } else {
            // An unknown id is an error; no album is created in its place.
            val existing = organizationRepository.listAlbums().firstOrNull { it.albumId == albumId }
                ?: throw IllegalStateException("album_not_found")
            organizationRepository.updateAlbum(
                albumId = existing.albumId,
                name = name,
                description = if (payload.has("description")) description else existing.description,
                coverMediaId = existing.coverMediaId,
                startDateEpochMillis = existing.startDateEpochMillis,
                endDateEpochMillis = existing.endDateEpochMillis,
                locationText = existing.locationText,
                slideshowEnabled = existing.slideshowEnabled,
                sortOrder = existing.sortOrder
            )
        }
        return albumJson(album)
    }

    /**
     * Deleting is idempotent: an unknown id still replies deleted true. When the deleted album was
     * the active playback source, the selection is cleared so playback does not point at a missing
     * album.
     */
    private fun deleteAlbum(payload: JSONObject): JSONObject {
        val albumId = payload.getString("albumId").trim()
        if (albumId.isEmpty()) throw IllegalArgumentException("album_id_required")
        if (organizationRepository.listAlbums().any { it.albumId == albumId }) {
            organizationRepository.deleteAlbum(albumId)
            if (playbackSelectionStore.getActiveAlbumId() == albumId) playbackSelectionStore.setActiveAlbumId(null)
        }
        return JSONObject().put("albumId", albumId).put("deleted", true)
    }

    /**
     * Replaces the photo's album memberships with the given list, with duplicates collapsed. All
     * ids are validated before any change, so one bad id leaves memberships untouched. Example:
     * current {a, b} and desired {b, c} removes a and adds c.
     */
    private fun setPhotoAlbums(payload: JSONObject): JSONObject {
        val mediaId = payload.getString("mediaId").trim()
        if (mediaId.isEmpty()) throw IllegalArgumentException("media_id_required")
        if (inboxRepository.find(mediaId) == null) throw IllegalArgumentException("frame_photo_not_found")
        val desired = LinkedHashSet<String>()
        val array = payload.getJSONArray("albumIds")
        for (index in 0 until array.length()) {
            val albumId = array.getString(index).trim()
            if (albumId.isEmpty()) throw IllegalArgumentException("album_id_required")
            desired.add(albumId)
        }
        val existingAlbums = organizationRepository.listAlbums().map { it.albumId }.toSet()
        if (desired.any { it !in existingAlbums }) throw IllegalArgumentException("album_not_found")
        val current = organizationRepository.listAlbumsForPhoto(mediaId).map { it.albumId }.toSet()
        current.filter { it !in desired }.forEach { organizationRepository.removePhotoFromAlbum(mediaId, it) }
        desired.filter { it !in current }.forEach { organizationRepository.addPhotoToAlbum(mediaId, it) }
        // Re-reads memberships so the reply shows what was stored.
        val updated = organizationRepository.listAlbumsForPhoto(mediaId).map { it.albumId }
        val result = JSONArray()
        updated.forEach { result.put(it) }
        return JSONObject().put("mediaId", mediaId).put("albumIds", result)
    }

    /**
     * Repairs itself: if the stored album no longer exists, the stored selection is cleared and
     * the reply is null.
     */
    private fun getPlaybackSource(): JSONObject {
        val candidate = playbackSelectionStore.getActiveAlbumId()
        val activeAlbumId = candidate?.takeIf { current ->
            organizationRepository.listAlbums().any { it.albumId == current }
        }
        if (candidate != activeAlbumId) playbackSelectionStore.setActiveAlbumId(activeAlbumId)
        return JSONObject().putNullable("albumId", activeAlbumId)
    }

    private fun setPlaybackSource(payload: JSONObject): JSONObject {
        // org.json isNull is true both for an explicit null and for a missing key, so either one,
        // like a blank string, clears the selection.
        val rawAlbumId = if (payload.isNull("albumId")) null else payload.optString("albumId").trim()
        val albumId = rawAlbumId?.ifEmpty { null }
        if (albumId != null && organizationRepository.listAlbums().none { it.albumId == albumId }) {
            throw IllegalArgumentException("album_not_found")
        }
        playbackSelectionStore.setActiveAlbumId(albumId)
        return getPlaybackSource()
    }

    /**
     * photoCount counts every membership. hiddenPhotoCount counts only members whose inbox item
     * exists and has a hidden status, so a member missing from the inbox adds to the first count
     * but not the second.
     */
    private fun albumJson(album: FrameAlbum): JSONObject = JSONObject()
        .put("albumId", album.albumId)
        .put("name", album.name)
        .putNullable("description", album.description)
        .putNullable("coverMediaId", album.coverMediaId)
        .putNullable("startDateEpochMillis", album.startDateEpochMillis)
        .putNullable("endDateEpochMillis", album.endDateEpochMillis)
        .putNullable("locationText", album.locationText)
        .put("slideshowEnabled", album.slideshowEnabled)
        .put("sortOrder", album.sortOrder)
        .put("updatedAtEpochMillis", album.updatedAtEpochMillis)
        .also { json ->
            val photos = organizationRepository.listPhotosForAlbum(album.albumId)
            json.put("photoCount", photos.size)
            json.put("hiddenPhotoCount", photos.count { membership ->
                inboxRepository.find(membership.mediaId)?.let { FrameMediaStatus.isHidden(it.status) } == true
            })
        }

    /**
     * Only the note changes; title, capture time, location and favorite are copied from the
     * current metadata. A null, missing or blank note clears it.
     */
    private fun updatePhotoNote(payload: JSONObject): JSONObject {
        val mediaId = payload.getString("mediaId").trim()
        if (mediaId.isEmpty()) throw IllegalArgumentException("media_id_required")
        val rawNote = if (payload.isNull("note")) null else payload.optString("note").trim()
        val note = rawNote?.ifEmpty { null }
        val current = organizationRepository.getPhotoMetadata(mediaId)
        val updated = organizationRepository.updatePhotoMetadata(
            mediaId = mediaId,
            title = current.title,
            note = note,
            capturedAtEpochMillis = current.capturedAtEpochMillis,
            locationText = current.locationText,
            favorite = current.favorite
        )
        return JSONObject()
            .put("mediaId", updated.mediaId)
            .putNullable("note", updated.note)
            .put("updatedAtEpochMillis", updated.updatedAtEpochMillis)
    }

    /**
     * maxPx defaults to 256 and is passed to the provider as given. The reply always states
     * image/jpeg and carries the bytes as base64.
     */
    private fun getThumbnail(payload: JSONObject): JSONObject {
        val mediaId = payload.getString("mediaId").trim()
        if (mediaId.isEmpty()) throw IllegalArgumentException("media_id_required")
        val thumbnail = thumbnailProvider.create(mediaId, payload.optInt("maxPx", DEFAULT_THUMBNAIL_PX))
        return JSONObject()
            .put("mediaId", mediaId)
            .put("mimeType", "image/jpeg")
            .put("width", thumbnail.width)
            .put("height", thumbnail.height)
            .put("bytesB64", TransferWire.b64(thumbnail.bytes))
    }

    /**
     * hidden true moves the photo to save-only, and false includes it in the frame. getBoolean
     * throws when the key is missing, and a null result from the manager is reported as not found.
     */
    private fun setPhotoVisibility(payload: JSONObject): JSONObject {
        val mediaId = payload.getString("mediaId").trim()
        if (mediaId.isEmpty()) throw IllegalArgumentException("media_id_required")
        if (inboxRepository.find(mediaId) == null) throw IllegalArgumentException("frame_photo_not_found")
        val hidden = payload.getBoolean("hidden")
        val item = (if (hidden) reviewManager.saveOnlyNow(mediaId) else reviewManager.includeInFrameNow(mediaId))
            ?: throw IllegalArgumentException("frame_photo_not_found")
        return JSONObject()
            .put("mediaId", mediaId)
            .put("hidden", hidden)
            .putNullable("status", item.status)
    }

    /**
     * Deleting is idempotent: a photo already absent replies without error. deleted is decided by
     * looking the photo up again after the attempt.
     */
    private fun deletePhoto(payload: JSONObject): JSONObject {
        val mediaId = payload.getString("mediaId").trim()
        if (mediaId.isEmpty()) throw IllegalArgumentException("media_id_required")
        if (inboxRepository.find(mediaId) != null && !reviewManager.deleteFromFrameNow(mediaId)) {
            throw IllegalArgumentException("frame_photo_delete_failed")
        }
        return JSONObject()
            .put("mediaId", mediaId)
            .put("deleted", inboxRepository.find(mediaId) == null)
    }

    /**
     * The action is matched without regard to case, so add_to_frame is treated as ADD_TO_FRAME.
     * The reply reads the item again after the action, so after a DELETE the status is null and
     * deleted is true.
     */
    private fun reviewPhoto(payload: JSONObject): JSONObject {
        val mediaId = payload.getString("mediaId").trim()
        if (mediaId.isEmpty()) throw IllegalArgumentException("media_id_required")
        val action = payload.getString("action").trim().uppercase(Locale.ROOT)
        when (action) {
            "SAVE_ONLY" -> if (inboxRepository.find(mediaId) == null) {
                throw IllegalArgumentException("frame_photo_not_found")
            } else if (reviewManager.saveOnlyNow(mediaId) == null) {
                throw IllegalArgumentException("frame_photo_not_found")
            }
            "ADD_TO_FRAME" -> if (inboxRepository.find(mediaId) == null) {
                throw IllegalArgumentException("frame_photo_not_found")
            } else if (reviewManager.includeInFrameNow(mediaId) == null) {
                throw IllegalArgumentException("frame_photo_not_found")
            }
            "DELETE" -> if (inboxRepository.find(mediaId) != null && !reviewManager.deleteFromFrameNow(mediaId)) {
                throw IllegalArgumentException("frame_photo_delete_failed")
            }
            else -> throw IllegalStateException("invalid_review_action")
        }
        val current = inboxRepository.find(mediaId)
        return JSONObject()
            .put("mediaId", mediaId)
            .put("action", action)
            .putNullable("status", current?.status)
            .put("deleted", current == null)
    }

    /**
     * Writes JSON null explicitly, so the key stays in the reply; plain org.json put with a null
     * value would remove the key instead.
     */
    private fun JSONObject.putNullable(name: String, value: Any?): JSONObject = put(name, value ?: JSONObject.NULL)

    /**
     * Falls back to the exception's class name when there is no message, then lowercases, replaces
     * disallowed characters and keeps 80 characters. Example: "Album Not Found!" becomes
     * album_not_found_.
     */
    private fun sanitizeError(error: Exception): String = (error.message ?: error::class.java.simpleName)
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9_:-]"), "_")
        .take(80)
        .ifBlank { "catalog_error" }

    /**
     * Wire limits: a ten-second socket read timeout, request lines of at most 1 MiB, a two-minute
     * timestamp window and 256 remembered request ids.
     */
    companion object {
        private const val SOCKET_TIMEOUT_MS = 10_000
        private const val MAX_WIRE_LINE_BYTES = 1_048_576
        private const val MAX_CLOCK_SKEW_MS = 2 * 60_000L
        private const val MAX_REPLAY_CACHE = 256
        private const val DEFAULT_PAGE_SIZE = 50
        private const val MAX_PAGE_SIZE = 100
        private const val DEFAULT_THUMBNAIL_PX = 256
    }
}
