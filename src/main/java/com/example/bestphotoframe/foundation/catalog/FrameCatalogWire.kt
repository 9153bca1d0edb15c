/*
 * Builds and parses the pipe-delimited text lines used for frame catalog commands: signed
 * requests, signed success responses and unsigned error lines. The JSON payload travels as base64
 * text. The signature covers a separate canonical string that starts with a domain label, not the
 * wire line itself. A receiver calls parseRequest, then verifyRequest with the shared trust
 * secret, and only then requestPayload. Replies go through the matching success methods in the
 * same order. Callers test error lines with isError before parseSuccess, because parseSuccess
 * rejects them.
 */
package com.example.bestphotoframe.foundation.catalog

import com.example.bestphotoframe.foundation.pairing.TrustedRequestAuth
import com.example.bestphotoframe.foundation.transfer.TransferWire
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object FrameCatalogWire {
    const val FEATURE_PHOTO_DELETE_V1 = "photo.delete.v1"
    const val FEATURE_ALBUMS_V1 = "album.manage.v1"
    const val FEATURE_PHOTO_STORY_V1 = "photo.story.v1"
    const val FEATURE_PLAYBACK_SOURCE_V1 = "playback.source.v1"
    const val FEATURE_PHOTO_VISIBILITY_V1 = "photo.visibility.v1"
    const val FEATURE_DEVICE_AD_FREE_V1 = "device.ad_free.v1"

    const val COMMAND_CAPABILITIES = "CAPABILITIES"
    const val COMMAND_LIST_PHOTOS = "LIST_PHOTOS"
    const val COMMAND_GET_THUMBNAIL = "GET_THUMBNAIL"
    const val COMMAND_DELETE_PHOTO = "DELETE_PHOTO"
    const val COMMAND_LIST_ALBUMS = "LIST_ALBUMS"
    const val COMMAND_UPSERT_ALBUM = "UPSERT_ALBUM"
    const val COMMAND_DELETE_ALBUM = "DELETE_ALBUM"
    const val COMMAND_SET_PHOTO_ALBUMS = "SET_PHOTO_ALBUMS"
    const val COMMAND_UPDATE_PHOTO_NOTE = "UPDATE_PHOTO_NOTE"
    const val COMMAND_REVIEW_PHOTO = "REVIEW_PHOTO"
    const val COMMAND_GET_PLAYBACK_SOURCE = "GET_PLAYBACK_SOURCE"
    const val COMMAND_SET_PLAYBACK_SOURCE = "SET_PLAYBACK_SOURCE"
    const val COMMAND_SET_PHOTO_VISIBILITY = "SET_PHOTO_VISIBILITY"
    const val COMMAND_REFRESH_COMMERCIAL_ENTITLEMENT = "REFRESH_COMMERCIAL_ENTITLEMENT"
    const val COMMAND_GET_COMMERCIAL_DEVICE_STATUS = "GET_COMMERCIAL_DEVICE_STATUS"

    private const val REQUEST_PREFIX = "REQUEST"
    private const val RESPONSE_PREFIX = "RESPONSE"
    private const val ERROR_PREFIX = "ERROR"
    /**
     * Written as field 1 of every line, and both parse methods require an exact match, so a peer
     * on a different value rejects every request and response line.
     */
    const val VERSION = 1

    fun encodeRequest(
        command: String,
        requestId: String,
        sourceDeviceId: String,
        timestampEpochMillis: Long,
        payload: JSONObject,
        trustSecret: ByteArray
    ): String {
        // The signature is computed over this encoded text, so verification checks the payload
        // field exactly as received, before any JSON parsing.
        val payloadB64 = TransferWire.b64Text(payload.toString())
        val signed = requestCanonical(command, requestId, sourceDeviceId, timestampEpochMillis, payloadB64)
            .toByteArray(StandardCharsets.UTF_8)
        // The bytes signed here start with a request-specific label, so they never equal the
        // response canonical bytes for the same values.
        val signature = TrustedRequestAuth.sign(trustSecret, signed)
        // Eight fields: REQUEST, version, command, requestId, sourceDeviceId, timestamp,
        // payloadB64 and the base64 signature, which is the count parseRequest requires.
        return listOf(
            REQUEST_PREFIX,
            VERSION.toString(),
            command,
            requestId,
            sourceDeviceId,
            timestampEpochMillis.toString(),
            payloadB64,
            TransferWire.b64(signature)
        ).joinToString("|")
    }

    /**
     * Checks structure only and does not authenticate anything. A wrong field count or version
     * throws IllegalArgumentException, and a non-numeric timestamp throws NumberFormatException
     * from toLong.
     */
    fun parseRequest(line: String): FrameCatalogRequest {
        val parts = line.split('|')
        // Exactly eight fields are required, so a line with any extra '|' is rejected here.
        require(parts.size == 8 && parts[0] == REQUEST_PREFIX) { "invalid_catalog_request" }
        require(parts[1].toIntOrNull() == VERSION) { "invalid_catalog_request" }
        return FrameCatalogRequest(
            command = parts[2],
            requestId = parts[3],
            sourceDeviceId = parts[4],
            timestampEpochMillis = parts[5].toLong(),
            payloadB64 = parts[6],
            signature = TransferWire.unb64(parts[7])
        )
    }

    /**
     * Rebuilds the canonical string from the parsed fields and checks the carried signature
     * against it. The timestamp is only covered by the signature; no age check happens here.
     */
    fun verifyRequest(
        request: FrameCatalogRequest,
        trustSecret: ByteArray
    ): Boolean {
        val signed = requestCanonical(
            request.command,
            request.requestId,
            request.sourceDeviceId,
            request.timestampEpochMillis,
            request.payloadB64
        ).toByteArray(StandardCharsets.UTF_8)
        return TrustedRequestAuth.verify(trustSecret, signed, request.signature)
    }

    /**
     * Decodes without verifying, so it belongs after verifyRequest. JSONObject throws
     * JSONException if the text is not a JSON object.
     */
    fun requestPayload(request: FrameCatalogRequest): JSONObject =
        JSONObject(TransferWire.unb64Text(request.payloadB64))

    /**
     * Mirrors encodeRequest without sourceDeviceId, producing seven fields under the RESPONSE
     * prefix.
     */
    fun encodeSuccess(
        command: String,
        requestId: String,
        timestampEpochMillis: Long,
        payload: JSONObject,
        trustSecret: ByteArray
    ): String {
        val payloadB64 = TransferWire.b64Text(payload.toString())
        val signed = responseCanonical(command, requestId, timestampEpochMillis, payloadB64)
            .toByteArray(StandardCharsets.UTF_8)
        val signature = TrustedRequestAuth.sign(trustSecret, signed)
        return listOf(
            RESPONSE_PREFIX,
            VERSION.toString(),
            command,
            requestId,
            timestampEpochMillis.toString(),
            payloadB64,
            TransferWire.b64(signature)
        ).joinToString("|")
    }

    /**
     * Same contract as parseRequest but with seven fields. An ERROR line fails the prefix check
     * and throws.
     */
    fun parseSuccess(line: String): FrameCatalogResponse {
        val parts = line.split('|')
        require(parts.size == 7 && parts[0] == RESPONSE_PREFIX) { "invalid_catalog_response" }
        require(parts[1].toIntOrNull() == VERSION) { "invalid_catalog_response" }
        return FrameCatalogResponse(
            command = parts[2],
            requestId = parts[3],
            timestampEpochMillis = parts[4].toLong(),
            payloadB64 = parts[5],
            signature = TransferWire.unb64(parts[6])
        )
    }

    /**
     * Only the signature is checked. Matching requestId and command against the pending request is
     * left to the caller.
     */
    fun verifySuccess(
        response: FrameCatalogResponse,
        trustSecret: ByteArray
    ): Boolean {
        val signed = responseCanonical(
            response.command,
            response.requestId,
            response.timestampEpochMillis,
            response.payloadB64
        ).toByteArray(StandardCharsets.UTF_8)
        return TrustedRequestAuth.verify(trustSecret, signed, response.signature)
    }

    fun responsePayload(response: FrameCatalogResponse): JSONObject =
        JSONObject(TransferWire.unb64Text(response.payloadB64))

    /**
     * Error lines carry no timestamp or signature, so neither code nor requestId can be
     * authenticated. Layout is ERROR|version|requestId|code, and a blank requestId is sent as
     * "unknown".
     */
    fun encodeError(
        requestId: String,
        code: String
    ): String =
        listOf(
            ERROR_PREFIX,
            VERSION.toString(),
            requestId.ifBlank { "unknown" },
            code
        ).joinToString("|")

    /**
     * Looks only at the prefix, not at version or field count.
     */
    fun isError(line: String): Boolean = line.startsWith(ERROR_PREFIX)

    /**
     * Returns the fourth field; "ERROR|1|abc|frame_photo_not_found" yields
     * "frame_photo_not_found", and a line with fewer fields yields the fallback.
     */
    fun errorCode(line: String): String =
        line.split('|').getOrNull(3) ?: "remote_catalog_error"

    /**
     * The signed request text is the fixed label followed by the five signed fields joined with
     * '|'. The wire prefix and version are not part of it.
     */
    fun requestCanonical(
        command: String,
        requestId: String,
        sourceDeviceId: String,
        timestampEpochMillis: Long,
        payloadB64: String
    ): String = listOf(
        "BPF-CATALOG-REQUEST-V1",
        command,
        requestId,
        sourceDeviceId,
        timestampEpochMillis.toString(),
        payloadB64
    ).joinToString("|")

    /**
     * The response counterpart uses its own label and leaves out sourceDeviceId, which response
     * lines do not carry.
     */
    fun responseCanonical(
        command: String,
        requestId: String,
        timestampEpochMillis: Long,
        payloadB64: String
    ): String = listOf(
        "BPF-CATALOG-RESPONSE-V1",
        command,
        requestId,
        timestampEpochMillis.toString(),
        payloadB64
    ).joinToString("|")
}
