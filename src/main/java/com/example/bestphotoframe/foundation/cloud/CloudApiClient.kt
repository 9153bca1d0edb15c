/*
 * Calls a JSON HTTP API for password registration and login, token refresh, current-user lookup,
 * logout and device registration. Each public method passes its path, body, token and the one
 * status it accepts to requestJson. requestJson opens a fresh HttpURLConnection, reads the reply
 * and returns it as a JSONObject. parseTokenPair, parseUser or parseDevice then map that object
 * into result types. The only state is the base URL; callers supply every token. Each call blocks
 * on network I/O, and any status other than the expected one surfaces as CloudApiException.
 */
package com.example.bestphotoframe.foundation.cloud

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import org.json.JSONObject

class CloudApiClient(baseUrl: String) {
    private val baseUrl = baseUrl.trimEnd('/')

    /**
     * A null displayName is sent as an explicit JSON null, not omitted; only 201 counts as
     * success, and a reply missing any token field or "user" throws JSONException.
     */
    fun registerPassword(email: String, password: String, displayName: String?): CloudTokenPair =
        parseTokenPair(
            requestJson(
                method = "POST",
                path = "/api/v1/auth/register",
                body =
                    JSONObject()
                        .put("email", email)
                        .put("password", password)
                        .put("display_name", displayName ?: JSONObject.NULL),
                expectedStatus = HttpURLConnection.HTTP_CREATED,
            ),
        )

    fun loginPassword(email: String, password: String): CloudTokenPair =
        parseTokenPair(
            requestJson(
                method = "POST",
                path = "/api/v1/auth/login",
                body =
                    JSONObject()
                        .put("email", email)
                        .put("password", password),
                expectedStatus = HttpURLConnection.HTTP_OK,
            ),
        )

    /**
     * No Authorization header is sent here; the refresh token travels in the JSON body instead.
     */
    fun refresh(refreshToken: String): CloudTokenPair =
        parseTokenPair(
            requestJson(
                method = "POST",
                path = "/api/v1/auth/refresh",
                body = JSONObject().put("refresh_token", refreshToken),
                expectedStatus = HttpURLConnection.HTTP_OK,
            ),
        )

    /**
     * The reply must wrap the user in a "user" object, otherwise getJSONObject throws
     * JSONException.
     */
    fun me(accessToken: String): CloudAuthUser =
        parseUser(
            requestJson(
                method = "GET",
                path = "/api/v1/auth/me",
                bearerToken = accessToken,
                expectedStatus = HttpURLConnection.HTTP_OK,
            ).getJSONObject("user"),
        )

    /**
     * Only 204 is accepted; its blank body becomes an empty JSONObject, which is discarded.
     */
    fun logout(accessToken: String) {
        requestJson(
            method = "POST",
            path = "/api/v1/auth/logout",
            bearerToken = accessToken,
            expectedStatus = HttpURLConnection.HTTP_NO_CONTENT,
        )
    }

    /**
     * A null model or appVersion is sent as JSON null; success here is 200, not 201.
     */
    fun registerDevice(
        accessToken: String,
        installationId: String,
        deviceType: String,
        model: String?,
        appVersion: String?,
    ): CloudDeviceSummary =
        parseDevice(
            requestJson(
                method = "POST",
                path = "/api/v1/devices/register",
                body =
                    JSONObject()
                        .put("installation_id", installationId)
                        .put("device_type", deviceType)
                        .put("model", model ?: JSONObject.NULL)
                        .put("app_version", appVersion ?: JSONObject.NULL),
                bearerToken = accessToken,
                expectedStatus = HttpURLConnection.HTTP_OK,
            ),
        )

    private fun requestJson(
        method: String,
        path: String,
        body: JSONObject? = null,
        bearerToken: String? = null,
        expectedStatus: Int,
    ): JSONObject {
        val url = URL("$baseUrl$path")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                // Redirects are not followed, so any 3xx status fails the expected-status check
                // and throws CloudApiException.
                instanceFollowRedirects = false
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                setRequestProperty("Accept", "application/json")
                bearerToken?.let { setRequestProperty("Authorization", "Bearer $it") }
                // The body is written before responseCode is read, because reading responseCode
                // sends the request.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    OutputStreamWriter(outputStream, StandardCharsets.UTF_8).use { writer ->
                        writer.write(body.toString())
                    }
                }
            }
            val status = connection.responseCode
            // Success codes are read from inputStream, other codes from errorStream; errorStream
            // may be null, and orEmpty then yields "".
            val responseText =
                (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader(StandardCharsets.UTF_8)
                    ?.use { reader -> reader.readText() }
                    .orEmpty()
            // The match is exact: a 200 from register, which expects 201, still throws.
            if (status != expectedStatus) {
                throw CloudApiException(status, parseErrorDetail(responseText))
            }
            // A non-blank body that is not JSON throws JSONException here rather than
            // CloudApiException.
            return if (responseText.isBlank()) JSONObject() else JSONObject(responseText)
        } finally {
            // The connection is disconnected on every path, including thrown exceptions.
            connection.disconnect()
        }
    }

    private fun parseTokenPair(root: JSONObject): CloudTokenPair =
        CloudTokenPair(
            accessToken = root.getString("access_token"),
            refreshToken = root.getString("refresh_token"),
            tokenType = root.getString("token_type"),
            expiresInSeconds = root.getInt("expires_in"),
            user = parseUser(root.getJSONObject("user")),
        )

    private fun parseUser(root: JSONObject): CloudAuthUser =
        CloudAuthUser(
            id = root.getString("id"),
            email = root.getString("email"),
            displayName = root.nullableString("display_name"),
        )

    private fun parseDevice(root: JSONObject): CloudDeviceSummary =
        CloudDeviceSummary(
            id = root.getString("id"),
            installationId = root.getString("installation_id"),
            deviceType = root.getString("device_type"),
            model = root.nullableString("model"),
            appVersion = root.nullableString("app_version"),
            status = root.getString("status"),
        )

    /**
     * A missing key and a JSON null both come back as Kotlin null.
     */
    private fun JSONObject.nullableString(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null

    /**
     * Falls back in order: a blank body gives "empty_error_body", JSON without "detail" gives
     * "unknown_error", and a non-JSON body gives "unparseable_error".
     */
    private fun parseErrorDetail(responseText: String): String {
        if (responseText.isBlank()) return "empty_error_body"
        return runCatching { JSONObject(responseText).opt("detail")?.toString() ?: "unknown_error" }
            .getOrElse { "unparseable_error" }
    }

    companion object {
        /**
         * The client allows 10 seconds to connect and 20 seconds for each read.
         */
        private const val CONNECT_TIMEOUT_MILLIS = 10_000
        private const val READ_TIMEOUT_MILLIS = 20_000
    }
}
