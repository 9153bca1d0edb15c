/*
 * Wraps the cloud JSON API for claiming a frame into a family. createFrameClaim returns a ticket
 * whose id and token are what claimStatus takes. The lifecycle-token calls read a frame's
 * lifecycle or create a family invite, and the two redeem calls attach a frame to a family under a
 * bearer access token. Every call goes through requestObject, which sends one blocking request and
 * demands one exact status; the private JSONObject extensions then map the reply into result
 * types. The only state is the normalized base URL.
 */
package com.example.bestphotoframe.foundation.frameclaim

import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.foundation.family.CloudFamilyDeviceSummary
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

class CloudFrameClaimApiClient(baseUrl: String) {
    /**
     * Trailing slashes are removed because every path begins with '/', so a base ending in '/'
     * never produces a double slash.
     */
    private val baseUrl = baseUrl.trimEnd('/')

    fun createFrameClaim(
        installationId: String,
        model: String?,
        appVersion: String?,
    ): CloudFrameClaimTicket {
        // A null model or appVersion is sent as an explicit JSON null, not as an omitted key.
        val root = requestObject(
            method = "POST",
            path = "/api/v1/frame-claims",
            body = JSONObject()
                .put("installation_id", installationId)
                .put("model", model ?: JSONObject.NULL)
                .put("app_version", appVersion ?: JSONObject.NULL),
            expectedStatus = HttpURLConnection.HTTP_CREATED,
        )
        return root.parseClaimTicket()
    }

    fun claimStatus(
        claimId: String,
        claimToken: String,
    ): CloudFrameClaimStatus {
        // The claim id is path-encoded, while the token travels in the body rather than the URL.
        val root = requestObject(
            method = "POST",
            path = "/api/v1/frame-claims/${encodePathSegment(claimId)}/status",
            body = JSONObject().put("claim_token", claimToken),
            expectedStatus = HttpURLConnection.HTTP_OK,
        )
        return root.parseClaimStatus()
    }

    /**
     * This call and the invite call authenticate only by the lifecycle token in the body; they
     * send no Authorization header.
     */
    fun frameLifecycleStatus(lifecycleToken: String): CloudFrameLifecycleStatus {
        val root = requestObject(
            method = "POST",
            path = "/api/v1/frame-lifecycle/status",
            body = JSONObject().put("lifecycle_token", lifecycleToken),
            expectedStatus = HttpURLConnection.HTTP_OK,
        )
        return root.parseFrameLifecycleStatus()
    }

    fun createFamilyInviteFromFrame(lifecycleToken: String): CloudFrameFamilyInvite {
        val root = requestObject(
            method = "POST",
            path = "/api/v1/frame-lifecycle/family-invites",
            body = JSONObject().put("lifecycle_token", lifecycleToken),
            expectedStatus = HttpURLConnection.HTTP_CREATED,
        )
        return root.parseFrameFamilyInvite()
    }

    /**
     * redeemToken and redeemShortCode use the same endpoint and differ only in whether the body
     * carries claim_token or short_code.
     */
    fun redeemToken(
        accessToken: String,
        familyId: String,
        claimToken: String,
        displayName: String?,
    ): CloudFamilyDeviceSummary {
        val root = requestObject(
            method = "POST",
            path = "/api/v1/families/${encodePathSegment(familyId)}/frame-claims/redeem",
            body = JSONObject()
                .put("claim_token", claimToken)
                .put("display_name", displayName ?: JSONObject.NULL),
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_OK,
        )
        return root.parseFamilyDevice()
    }

    fun redeemShortCode(
        accessToken: String,
        familyId: String,
        shortCode: String,
        displayName: String?,
    ): CloudFamilyDeviceSummary {
        val root = requestObject(
            method = "POST",
            path = "/api/v1/families/${encodePathSegment(familyId)}/frame-claims/redeem",
            body = JSONObject()
                .put("short_code", shortCode)
                .put("display_name", displayName ?: JSONObject.NULL),
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_OK,
        )
        return root.parseFamilyDevice()
    }

    /**
     * Returns the parsed reply body. Any status other than expectedStatus throws
     * CloudApiException, even another 2xx, such as 200 when 201 is expected.
     */
    private fun requestObject(
        method: String,
        path: String,
        body: JSONObject? = null,
        bearerToken: String? = null,
        expectedStatus: Int,
    ): JSONObject {
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // A 3xx reply is not followed, so it surfaces as a status mismatch.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", "application/json")
            if (bearerToken != null) {
                connection.setRequestProperty("Authorization", "Bearer $bearerToken")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // use closes the writer, and with it the output stream, which completes the body
                // before the response is read.
                OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
                    writer.write(body.toString())
                }
            }
            // Reading responseCode sends the request and waits for the reply, within the timeouts
            // set above.
            val responseCode = connection.responseCode
            // A non-2xx body comes from errorStream, which may be null; that case becomes empty
            // text.
            val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (responseCode != expectedStatus) {
                throw CloudApiException(
                    statusCode = responseCode,
                    detail = parseErrorDetail(text),
                )
            }
            // A blank success body yields an empty object, so the parse extensions then throw
            // JSONException on their required keys.
            return if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Required keys use getString or getInt, which throw JSONException when the key is missing;
     * optional keys go through nullableString.
     */
    private fun JSONObject.parseClaimTicket(): CloudFrameClaimTicket =
        CloudFrameClaimTicket(
            id = getString("id"),
            claimToken = getString("claim_token"),
            shortCode = getString("short_code"),
            expiresInSeconds = getInt("expires_in"),
            expiresAt = getString("expires_at"),
        )

    private fun JSONObject.parseClaimStatus(): CloudFrameClaimStatus =
        CloudFrameClaimStatus(
            id = getString("id"),
            status = getString("status"),
            expiresAt = getString("expires_at"),
            familyId = nullableString("family_id"),
            familyName = nullableString("family_name"),
            deviceId = nullableString("device_id"),
            lifecycleToken = nullableString("lifecycle_token"),
        )

    private fun JSONObject.parseFrameLifecycleStatus(): CloudFrameLifecycleStatus =
        CloudFrameLifecycleStatus(
            status = getString("status"),
            deviceId = getString("device_id"),
            installationId = getString("installation_id"),
            familyId = nullableString("family_id"),
            familyName = nullableString("family_name"),
        )

    private fun JSONObject.parseFrameFamilyInvite(): CloudFrameFamilyInvite =
        CloudFrameFamilyInvite(
            id = getString("id"),
            familyId = getString("family_id"),
            familyName = getString("family_name"),
            code = getString("code"),
            expiresAt = getString("expires_at"),
        )

    private fun JSONObject.parseFamilyDevice(): CloudFamilyDeviceSummary =
        CloudFamilyDeviceSummary(
            id = getString("id"),
            deviceId = getString("device_id"),
            installationId = getString("installation_id"),
            deviceType = getString("device_type"),
            displayName = nullableString("display_name"),
            model = nullableString("model"),
            appVersion = nullableString("app_version"),
            status = getString("status"),
        )

    /**
     * A missing key and an explicit JSON null both become Kotlin null.
     */
    private fun JSONObject.nullableString(key: String): String? =
        if (!has(key) || isNull(key)) null else getString(key)

    /**
     * A JSON body yields its detail field, or "http_error" when that field is absent. Non-JSON
     * text, including an empty body, falls back to its first 240 characters, or to "http_error"
     * when blank.
     */
    private fun parseErrorDetail(text: String): String =
        runCatching { JSONObject(text).optString("detail", "http_error") }
            .getOrElse {
                text.take(240).ifBlank { "http_error" }
            }

    /**
     * URLEncoder applies form encoding, which turns spaces into '+'. A path would keep that '+'
     * literally. A real '+' has already become %2B, so only spaces change: "a b" becomes "a%20b".
     */
    private fun encodePathSegment(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    companion object {
        // Both values are in milliseconds: 8 seconds to connect and 15 seconds per read.
        private const val CONNECT_TIMEOUT_MILLIS = 8_000
        private const val READ_TIMEOUT_MILLIS = 15_000
    }
}
