/*
 * Talks to a JSON-over-HTTP family service to create, list, fetch and join families, issue
 * invites, and bind, list and unbind devices. Each public method builds a path from encoded
 * segments and hands it, with an optional JSON body and bearer token, to requestObject or
 * requestArray. Both of these delegate the single HTTP exchange to requestText. requestText throws
 * CloudApiException on any unexpected status, so the parse helpers only ever see success bodies.
 */
package com.example.bestphotoframe.foundation.family

import com.example.bestphotoframe.foundation.cloud.CloudApiException
import java.io.BufferedReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject

class CloudFamilyApiClient(baseUrl: String) {
    private val baseUrl = baseUrl.trimEnd('/')

    fun createFamily(accessToken: String, name: String): CloudFamilySummary {
        val response = requestObject(
            method = "POST",
            path = "/api/v1/families",
            body = JSONObject().put("name", name),
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_CREATED,
        )
        return parseFamily(response)
    }

    fun listFamilies(accessToken: String): List<CloudFamilySummary> {
        val response = requestArray(
            method = "GET",
            path = "/api/v1/families",
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_OK,
        )
        // Each element must be an object with every field parseFamily reads, otherwise a
        // JSONException aborts the whole list.
        return buildList {
            for (index in 0 until response.length()) {
                add(parseFamily(response.getJSONObject(index)))
            }
        }
    }

    /**
     * The id is percent-encoded, so a value containing "/" or spaces stays a single path segment.
     */
    fun getFamily(accessToken: String, familyId: String): CloudFamilyDetail {
        val response = requestObject(
            method = "GET",
            path = "/api/v1/families/${encodePathSegment(familyId)}",
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_OK,
        )
        return parseFamilyDetail(response)
    }

    fun createFamilyInvite(accessToken: String, familyId: String): CloudFamilyInvite {
        val response = requestObject(
            method = "POST",
            path = "/api/v1/families/${encodePathSegment(familyId)}/invites",
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_CREATED,
        )
        return parseFamilyInvite(response)
    }

    /**
     * Joining expects 200 rather than 201, and the code travels in the body, not the path.
     */
    fun joinFamily(accessToken: String, code: String): CloudFamilySummary {
        val response = requestObject(
            method = "POST",
            path = "/api/v1/families/join",
            body = JSONObject().put("code", code),
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_OK,
        )
        return parseFamily(response)
    }

    fun bindDeviceToFamily(
        accessToken: String,
        familyId: String,
        deviceId: String,
        displayName: String?,
    ): CloudFamilyDeviceSummary {
        // A null displayName is sent as JSON null rather than being omitted, so the body always
        // has a "display_name" key.
        val response = requestObject(
            method = "POST",
            path = "/api/v1/families/${encodePathSegment(familyId)}/devices/${encodePathSegment(deviceId)}",
            body = JSONObject().put("display_name", displayName ?: JSONObject.NULL),
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_OK,
        )
        return parseFamilyDevice(response)
    }

    fun listFamilyDevices(accessToken: String, familyId: String): List<CloudFamilyDeviceSummary> {
        val response = requestArray(
            method = "GET",
            path = "/api/v1/families/${encodePathSegment(familyId)}/devices",
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_OK,
        )
        return buildList {
            for (index in 0 until response.length()) {
                add(parseFamilyDevice(response.getJSONObject(index)))
            }
        }
    }

    fun unbindDeviceFromFamily(
        accessToken: String,
        familyId: String,
        deviceId: String,
    ) {
        // Only 204 counts as success, and whatever body arrives is discarded.
        requestText(
            method = "DELETE",
            path = "/api/v1/families/${encodePathSegment(familyId)}/devices/${encodePathSegment(deviceId)}",
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_NO_CONTENT,
        )
    }

    /**
     * A blank success body becomes an empty JSONObject, so the parse helpers then throw
     * JSONException on their first required field.
     */
    private fun requestObject(
        method: String,
        path: String,
        body: JSONObject? = null,
        bearerToken: String? = null,
        expectedStatus: Int,
    ): JSONObject {
        val text = requestText(method, path, body, bearerToken, expectedStatus)
        return if (text.isBlank()) {
            JSONObject()
        } else {
            JSONObject(text)
        }
    }

    /**
     * Same blank-body rule as requestObject, but here an empty array simply produces an empty list
     * in the callers.
     */
    private fun requestArray(
        method: String,
        path: String,
        body: JSONObject? = null,
        bearerToken: String? = null,
        expectedStatus: Int,
    ): JSONArray {
        val text = requestText(method, path, body, bearerToken, expectedStatus)
        return if (text.isBlank()) {
            JSONArray()
        } else {
            JSONArray(text)
        }
    }

    private fun requestText(
        method: String,
        path: String,
        body: JSONObject? = null,
        bearerToken: String? = null,
        expectedStatus: Int,
    ): String {
        val url = URL("$baseUrl$path")
        val connection = url.openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = method
                // Redirects are not followed, so a 3xx reaches the status check and is raised as
                // CloudApiException with that status.
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                setRequestProperty("Accept", "application/json")
                if (bearerToken != null) {
                    setRequestProperty("Authorization", "Bearer $bearerToken")
                }
                // Opening outputStream starts the request, so every header must already be set by
                // this point.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    OutputStreamWriter(outputStream, StandardCharsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                    }
                }
            }
            // Reading responseCode sends the request if nothing was written yet and waits for the
            // reply, bounded by the two timeouts.
            val status = connection.responseCode
            // Non-2xx replies are read from errorStream, which can be null when no body is sent;
            // orEmpty then turns the result into "".
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(StandardCharsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // Only the exact expected status passes, so, for example, a 200 where 201 was expected
            // still throws.
            if (status != expectedStatus) {
                throw CloudApiException(status, parseErrorDetail(text))
            }
            text
        } finally {
            connection.disconnect()
        }
    }

    private fun parseFamily(root: JSONObject): CloudFamilySummary = CloudFamilySummary(
        id = root.getString("id"),
        name = root.getString("name"),
        role = root.getString("role"),
        memberCount = root.getInt("member_count"),
        deviceCount = root.getInt("device_count"),
    )

    /**
     * Both "members" and "devices" arrays are required, and a missing one throws before any other
     * field is read.
     */
    private fun parseFamilyDetail(root: JSONObject): CloudFamilyDetail {
        val members = root.getJSONArray("members")
        val devices = root.getJSONArray("devices")
        return CloudFamilyDetail(
            id = root.getString("id"),
            name = root.getString("name"),
            role = root.getString("role"),
            members = buildList {
                for (index in 0 until members.length()) {
                    add(parseFamilyMember(members.getJSONObject(index)))
                }
            },
            devices = buildList {
                for (index in 0 until devices.length()) {
                    add(parseFamilyDevice(devices.getJSONObject(index)))
                }
            },
        )
    }

    private fun parseFamilyMember(root: JSONObject): CloudFamilyMemberSummary = CloudFamilyMemberSummary(
        id = root.getString("id"),
        userId = root.getString("user_id"),
        displayName = nullableString(root, "display_name"),
        role = root.getString("role"),
    )

    private fun parseFamilyInvite(root: JSONObject): CloudFamilyInvite = CloudFamilyInvite(
        id = root.getString("id"),
        familyId = root.getString("family_id"),
        familyName = root.getString("family_name"),
        code = root.getString("code"),
        expiresAt = root.getString("expires_at"),
    )

    private fun parseFamilyDevice(root: JSONObject): CloudFamilyDeviceSummary = CloudFamilyDeviceSummary(
        id = root.getString("id"),
        deviceId = root.getString("device_id"),
        installationId = root.getString("installation_id"),
        deviceType = root.getString("device_type"),
        displayName = nullableString(root, "display_name"),
        model = nullableString(root, "model"),
        appVersion = nullableString(root, "app_version"),
        status = root.getString("status"),
    )

    /**
     * Gives null both for a missing key and for an explicit JSON null, so optional fields never
     * throw.
     */
    private fun nullableString(root: JSONObject, key: String): String? {
        return if (root.has(key) && !root.isNull(key)) {
            root.getString(key)
        } else {
            null
        }
    }

    /**
     * A JSON error body yields its "detail" string, or "http_error" if that key is absent. A
     * non-JSON body yields its first 240 characters, or "http_error" when blank, as with an empty
     * errorStream.
     */
    private fun parseErrorDetail(text: String): String {
        return runCatching {
            JSONObject(text).optString("detail", "http_error")
        }.getOrElse {
            text.take(240).ifBlank { "http_error" }
        }
    }

    /**
     * URLEncoder uses form encoding, which turns spaces into "+", and swapping those for "%20"
     * makes the result valid in a path: "My Frame" becomes "My%20Frame". A literal "+" is already
     * "%2B", so it is unaffected.
     */
    private fun encodePathSegment(value: String): String {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20")
    }

    companion object {
        /**
         * Both are in milliseconds: the first bounds opening the connection and the second bounds
         * each wait for response data.
         */
        private const val CONNECT_TIMEOUT_MILLIS = 8_000
        private const val READ_TIMEOUT_MILLIS = 15_000
    }
}
