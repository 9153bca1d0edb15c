/*
 * Talks to a paired photo frame over its catalog TCP port: each public call moves to the IO
 * dispatcher, builds a small JSON payload, and passes it to request, which opens one socket, sends
 * one encoded line and reads one line back. Every public method wraps its work in runCatching, so
 * connection problems, frame error codes, mismatched or unverified replies and missing JSON fields
 * all come back as a failed Result rather than a thrown exception. Each instance holds the local
 * device id and the trust store, and request uses both every time. Before it connects, request
 * needs the frame's host, catalog port, device id and a stored trust secret. Review actions first
 * try a dedicated command and retry with REVIEW_PHOTO only when the frame reports it as
 * unsupported.
 */
package com.example.bestphotoframe.foundation.catalog

import android.content.Context
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import com.example.bestphotoframe.foundation.transfer.TransferWire
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local device id is resolved once, when the client is constructed, so every request from one
 * instance carries the same source id.
 */
class PhoneFrameCatalogClient(
    context: Context,
) {
    /**
     * The application context is kept instead of the caller's context, so a long-lived client does
     * not hold on to an Activity.
     */
    private val appContext = context.applicationContext
    private val localDeviceId: String = LocalDeviceIdentityRepository(appContext).getOrCreateDeviceId()
    private val trustStore = TrustedDeviceStore(appContext)

    /**
     * Missing protocolVersion, maxPageSize, maxThumbnailPx or commands makes getInt or
     * getJSONArray throw, which fails the Result. The features and legacyCommands lists default to
     * empty.
     */
    suspend fun capabilities(frame: DiscoveredFrame): Result<FrameCatalogCapabilities> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(frame, "CAPABILITIES", JSONObject())
            val protocolVersion = response.getInt("protocolVersion")
            val maxPageSize = response.getInt("maxPageSize")
            val maxThumbnailPx = response.getInt("maxThumbnailPx")
            val commands = response.getJSONArray("commands").toStringList()
            val features = response.optJSONArray("features")?.toStringList() ?: emptyList()
            val legacyCommands = response.optJSONArray("legacyCommands")?.toStringList() ?: emptyList()
            // A negative generation from the frame is clamped, so -5 becomes 0. A missing
            // generation also gives 0.
            val contentResetGeneration = response.optLong("contentResetGeneration", 0L).coerceAtLeast(0L)
            FrameCatalogCapabilities(
                protocolVersion = protocolVersion,
                maxPageSize = maxPageSize,
                maxThumbnailPx = maxThumbnailPx,
                commands = commands,
                features = features,
                legacyCommands = legacyCommands,
                contentResetGeneration = contentResetGeneration,
            )
        }
    }

    suspend fun commercialDeviceStatus(frame: DiscoveredFrame): Result<RemoteCommercialDeviceStatus> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(frame, "GET_COMMERCIAL_DEVICE_STATUS", JSONObject())
            // A missing or blank model becomes null, so an empty string never reaches callers.
            RemoteCommercialDeviceStatus(
                commercialDeviceId = response.getString("commercialDeviceId"),
                model = response.optString("model", "").takeIf { it.isNotBlank() },
                entitlementState = response.getString("entitlementState"),
            )
        }
    }

    suspend fun refreshCommercialEntitlement(frame: DiscoveredFrame): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            // Reports whether the frame now says it is ad-free. If the reply has no adFree key,
            // the result is false.
            request(frame, "REFRESH_COMMERCIAL_ENTITLEMENT", JSONObject())
                .optBoolean("adFree", false)
        }
    }

    /**
     * offset and limit are sent exactly as given. They are not checked against the maxPageSize the
     * frame reports in capabilities.
     */
    suspend fun listPhotos(frame: DiscoveredFrame, offset: Int = 0, limit: Int = 50): Result<RemoteFramePhotoPage> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(
                frame,
                "LIST_PHOTOS",
                JSONObject()
                    .put("offset", offset)
                    .put("limit", limit),
            )
            // A single item with a missing required field throws, so the whole page fails instead
            // of returning a partial list.
            val itemsArray = response.getJSONArray("items")
            val items = buildList {
                for (index in 0 until itemsArray.length()) {
                    val item = itemsArray.getJSONObject(index)
                    // sourceKey is kept only when it is exactly 64 lowercase hex characters. An
                    // absent key gives "" from optString, and "" or any uppercase value fails the
                    // regex and becomes null.
                    add(
                        RemoteFramePhoto(
                            mediaId = item.getString("mediaId"),
                            displayName = item.getString("displayName"),
                            mimeType = item.getString("mimeType"),
                            sizeBytes = item.getLong("sizeBytes"),
                            receivedAtEpochMillis = item.getLong("receivedAtEpochMillis"),
                            status = item.getString("status"),
                            title = item.nullableString("title"),
                            note = item.nullableString("note"),
                            capturedAtEpochMillis = item.nullableLong("capturedAtEpochMillis"),
                            locationText = item.nullableString("locationText"),
                            favorite = item.getBoolean("favorite"),
                            metadataUpdatedAtEpochMillis = item.optLong("metadataUpdatedAtEpochMillis", 0L),
                            albumIds = item.getJSONArray("albumIds").toStringList(),
                            sourceKey = item.optString("sourceKey").takeIf { it.matches(Regex("[0-9a-f]{64}")) },
                            storedNow = item.optBoolean("storedNow", false),
                        ),
                    )
                }
            }
            // nextOffset is null both when the key is missing and when it is JSON null.
            RemoteFramePhotoPage(
                items = items,
                total = response.getInt("total"),
                nextOffset = response.nullableInt("nextOffset"),
            )
        }
    }

    suspend fun listAlbums(frame: DiscoveredFrame): Result<List<RemoteFrameAlbum>> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(frame, "LIST_ALBUMS", JSONObject())
            val items = response.getJSONArray("items")
            buildList {
                for (index in 0 until items.length()) {
                    add(parseAlbum(items.getJSONObject(index)))
                }
            }
        }
    }

    /**
     * A null or blank albumId leaves the key out, and the frame's reply is parsed as the stored
     * album. With Android's org.json, putting a null description removes the key, so the key is
     * absent rather than sent as JSON null.
     */
    suspend fun upsertAlbum(
        frame: DiscoveredFrame,
        albumId: String?,
        name: String,
        description: String? = null,
    ): Result<RemoteFrameAlbum> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(
                frame,
                FrameCatalogWire.COMMAND_UPSERT_ALBUM,
                JSONObject()
                    .put("name", name)
                    .apply { if (!albumId.isNullOrBlank()) put("albumId", albumId) }
                    .put("description", description),
            )
            parseAlbum(response)
        }
    }

    /**
     * A null note is removed from the payload by org.json's put, in the same way as description in
     * upsertAlbum. The returned note is null when the reply has it absent or null.
     */
    suspend fun updatePhotoNote(
        frame: DiscoveredFrame,
        mediaId: String,
        note: String?,
    ): Result<RemoteFramePhotoNoteResult> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(
                frame,
                "UPDATE_PHOTO_NOTE",
                JSONObject()
                    .put("mediaId", mediaId)
                    .put("note", note),
            )
            RemoteFramePhotoNoteResult(
                mediaId = response.getString("mediaId"),
                note = response.nullableString("note"),
                updatedAtEpochMillis = response.getLong("updatedAtEpochMillis"),
            )
        }
    }

    /**
     * The reply must contain a boolean deleted field. If it does not, getBoolean throws and the
     * Result fails.
     */
    suspend fun deleteAlbum(frame: DiscoveredFrame, albumId: String): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            request(
                frame,
                "DELETE_ALBUM",
                JSONObject().put("albumId", albumId),
            ).getBoolean("deleted")
        }
    }

    /**
     * distinct drops repeated ids but keeps the order of first appearance, so ["b","a","b"] is
     * sent as ["b","a"]. The ids the frame returns are sorted, so that result would be ["a","b"].
     */
    suspend fun setPhotoAlbums(
        frame: DiscoveredFrame,
        mediaId: String,
        albumIds: List<String>,
    ): Result<RemoteFramePhotoAlbumsResult> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(
                frame,
                FrameCatalogWire.COMMAND_SET_PHOTO_ALBUMS,
                JSONObject()
                    .put("mediaId", mediaId)
                    .put("albumIds", org.json.JSONArray(albumIds.distinct())),
            )
            RemoteFramePhotoAlbumsResult(
                mediaId = response.getString("mediaId"),
                albumIds = response.getJSONArray("albumIds").toStringList().sorted(),
            )
        }
    }

    /**
     * isNull is true both for a missing key and for JSON null. Otherwise the value is trimmed, and
     * an all-whitespace id also becomes null.
     */
    suspend fun getPlaybackSource(frame: DiscoveredFrame): Result<RemoteFramePlaybackSource> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(frame, "GET_PLAYBACK_SOURCE", JSONObject())
            RemoteFramePlaybackSource(
                albumId = if (response.isNull("albumId")) null else response.optString("albumId").trim().takeIf { it.isNotEmpty() },
            )
        }
    }

    /**
     * A null or blank albumId is sent as an explicit JSONObject.NULL, so the key is present
     * instead of being dropped as a plain null would be. The reply is read the same way as in
     * getPlaybackSource.
     */
    suspend fun setPlaybackSource(frame: DiscoveredFrame, albumId: String?): Result<RemoteFramePlaybackSource> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(
                frame,
                FrameCatalogWire.COMMAND_SET_PLAYBACK_SOURCE,
                JSONObject().put("albumId", albumId?.takeIf { it.isNotBlank() } ?: JSONObject.NULL),
            )
            RemoteFramePlaybackSource(
                albumId = if (response.isNull("albumId")) null else response.optString("albumId").trim().takeIf { it.isNotEmpty() },
            )
        }
    }

    /**
     * maxPx is sent unchanged and is not limited to the capabilities value. The image comes back
     * as base64 text in bytesB64 and is decoded with TransferWire.unb64.
     */
    suspend fun getThumbnail(frame: DiscoveredFrame, mediaId: String, maxPx: Int = 256): Result<RemoteFrameThumbnail> = withContext(Dispatchers.IO) {
        runCatching {
            val response = request(
                frame,
                "GET_THUMBNAIL",
                JSONObject()
                    .put("mediaId", mediaId)
                    .put("maxPx", maxPx),
            )
            RemoteFrameThumbnail(
                mediaId = response.getString("mediaId"),
                mimeType = response.getString("mimeType"),
                width = response.getInt("width"),
                height = response.getInt("height"),
                bytes = TransferWire.unb64(response.getString("bytesB64")),
            )
        }
    }

    /**
     * ADD_TO_FRAME means hidden=false and SAVE_ONLY means hidden=true, while DELETE goes to
     * deletePhoto. The private helpers below block, which is allowed because this call is already
     * on the IO dispatcher.
     */
    suspend fun reviewPhoto(
        frame: DiscoveredFrame,
        mediaId: String,
        action: RemoteFrameReviewAction,
    ): Result<RemoteFrameReviewResult> = withContext(Dispatchers.IO) {
        runCatching {
            when (action) {
                RemoteFrameReviewAction.ADD_TO_FRAME -> setPhotoVisibility(frame, mediaId, false, action)
                RemoteFrameReviewAction.SAVE_ONLY -> setPhotoVisibility(frame, mediaId, true, action)
                RemoteFrameReviewAction.DELETE -> deletePhoto(frame, mediaId, action)
            }
        }
    }

    private fun setPhotoVisibility(
        frame: DiscoveredFrame,
        mediaId: String,
        hidden: Boolean,
        action: RemoteFrameReviewAction,
    ): RemoteFrameReviewResult {
        // The newer command takes an explicit hidden flag. The legacy payload carries the action's
        // wire value instead.
        val response = requestWithLegacyReviewFallback(
            frame = frame,
            newCommand = "SET_PHOTO_VISIBILITY",
            newPayload = JSONObject()
                .put("mediaId", mediaId)
                .put("hidden", hidden),
            legacyPayload = JSONObject()
                .put("mediaId", mediaId)
                .put("action", action.wireValue),
        )
        // A visibility change never reports a deletion, so deleted is always false here.
        return RemoteFrameReviewResult(
            mediaId = response.getString("mediaId"),
            action = action,
            status = response.nullableString("status"),
            deleted = false,
        )
    }

    private fun deletePhoto(
        frame: DiscoveredFrame,
        mediaId: String,
        action: RemoteFrameReviewAction,
    ): RemoteFrameReviewResult {
        val response = requestWithLegacyReviewFallback(
            frame = frame,
            newCommand = "DELETE_PHOTO",
            newPayload = JSONObject().put("mediaId", mediaId),
            legacyPayload = JSONObject()
                .put("mediaId", mediaId)
                .put("action", action.wireValue),
        )
        // If the reply has no deleted flag, the delete is treated as successful (true).
        return RemoteFrameReviewResult(
            mediaId = response.getString("mediaId"),
            action = action,
            status = response.nullableString("status"),
            deleted = response.optBoolean("deleted", true),
        )
    }

    /**
     * request turns a frame error code into an IllegalStateException whose message is that code.
     * Only the exact code unsupported_catalog_command leads to the retry. The
     * IllegalArgumentException thrown by request's require checks is not caught here.
     */
    private fun requestWithLegacyReviewFallback(
        frame: DiscoveredFrame,
        newCommand: String,
        newPayload: JSONObject,
        legacyPayload: JSONObject,
    ): JSONObject {
        return try {
            request(frame, newCommand, newPayload)
        } catch (error: IllegalStateException) {
            // Any other frame error, timeout or state failure is rethrown unchanged, so it is not
            // hidden behind a retry with the legacy command.
            if (error.message != "unsupported_catalog_command") {
                throw error
            }
            // Frames that reject the dedicated command are retried with REVIEW_PHOTO.
            request(frame, "REVIEW_PHOTO", legacyPayload)
        }
    }

    /**
     * albumId, name, slideshowEnabled, sortOrder and photoCount are required. updatedAtEpochMillis
     * and hiddenPhotoCount default to 0, and the other fields become null when absent.
     */
    private fun parseAlbum(item: JSONObject): RemoteFrameAlbum {
        return RemoteFrameAlbum(
            albumId = item.getString("albumId"),
            name = item.getString("name"),
            description = item.nullableString("description"),
            coverMediaId = item.nullableString("coverMediaId"),
            startDateEpochMillis = item.nullableLong("startDateEpochMillis"),
            endDateEpochMillis = item.nullableLong("endDateEpochMillis"),
            locationText = item.nullableString("locationText"),
            slideshowEnabled = item.getBoolean("slideshowEnabled"),
            sortOrder = item.getInt("sortOrder"),
            updatedAtEpochMillis = item.optLong("updatedAtEpochMillis", 0L),
            photoCount = item.getInt("photoCount"),
            hiddenPhotoCount = item.optInt("hiddenPhotoCount", 0),
        )
    }

    /**
     * Host, port, device id and trust secret are checked in that order, before any socket is
     * opened. A frame without a stored secret therefore fails with catalog_frame_not_trusted and
     * no network traffic. Each call makes a fresh request id and its own connection.
     */
    private fun request(frame: DiscoveredFrame, command: String, payload: JSONObject): JSONObject {
        // error throws IllegalStateException with the given code as its message, and the caller's
        // runCatching turns that into a failed Result.
        val host = frame.hostAddress.takeUnless { it.isNullOrBlank() } ?: error("catalog_frame_host_missing")
        val port = frame.catalogPort?.takeIf { it > 0 } ?: error("catalog_port_missing")
        val targetDeviceId = frame.deviceId.takeUnless { it.isNullOrBlank() } ?: error("catalog_frame_device_id_missing")
        val trustSecret = trustStore.loadTrustSecret(targetDeviceId) ?: error("catalog_frame_not_trusted")
        // The random id is checked against the reply, so a reply meant for another request is
        // rejected.
        val requestId = UUID.randomUUID().toString()
        val wire = FrameCatalogWire.encodeRequest(
            command = command,
            requestId = requestId,
            sourceDeviceId = localDeviceId,
            timestampEpochMillis = System.currentTimeMillis(),
            payload = payload,
            trustSecret = trustSecret,
        )
        Socket().use { socket ->
            socket.soTimeout = SOCKET_TIMEOUT_MS
            socket.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
            TransferWire.writeLine(socket.getOutputStream(), wire)
            // Reading stops at MAX_WIRE_LINE_BYTES, which limits how large a single reply,
            // including a base64 thumbnail, can be.
            val responseLine = TransferWire.readLine(socket.getInputStream(), MAX_WIRE_LINE_BYTES)
            if (FrameCatalogWire.isError(responseLine)) {
                // The frame's error code becomes the exception message, which is what
                // requestWithLegacyReviewFallback matches on.
                error(FrameCatalogWire.errorCode(responseLine))
            }
            val response = FrameCatalogWire.parseSuccess(responseLine)
            // The reply must echo both this request's id and its command before its signature is
            // checked.
            require(response.requestId == requestId && response.command == command) { "catalog_response_mismatch" }
            // Verification uses the same trust secret that encoded the request. The payload is
            // returned only after this check passes.
            require(FrameCatalogWire.verifySuccess(response, trustSecret)) { "catalog_response_signature_invalid" }
            return FrameCatalogWire.responsePayload(response)
        }
    }

    /**
     * These helpers return null both when the key is missing and when it holds JSON null, while
     * getString, getLong or getInt alone would throw.
     */
    private fun JSONObject.nullableString(key: String): String? = if (has(key) && !isNull(key)) getString(key) else null

    private fun JSONObject.nullableLong(key: String): Long? = if (has(key) && !isNull(key)) getLong(key) else null

    private fun JSONObject.nullableInt(key: String): Int? = if (has(key) && !isNull(key)) getInt(key) else null

    /**
     * Each element is read with getString, so an element that cannot be read as a string makes the
     * whole parse fail.
     */
    private fun org.json.JSONArray.toStringList(): List<String> {
        return buildList {
            for (index in 0 until length()) {
                add(getString(index))
            }
        }
    }

    companion object {
        /**
         * Connecting may take up to 8 seconds, and each read up to 30 seconds. A reply line may be
         * at most 1_048_576 bytes, which is 1024 × 1024.
         */
        private const val CONNECT_TIMEOUT_MS = 8_000
        private const val SOCKET_TIMEOUT_MS = 30_000
        private const val MAX_WIRE_LINE_BYTES = 1_048_576
    }
}
