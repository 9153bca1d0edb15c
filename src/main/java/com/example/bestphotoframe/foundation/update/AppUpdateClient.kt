/*
 * Fetches a JSON release manifest with an HTTP GET, parses it into an AppUpdateRelease, validates
 * its fields, and pairs it with the installed version read through AppUpdateVersion to produce an
 * AppUpdateCheck. check blocks on network I/O. It throws on a non-200 status, malformed JSON,
 * missing required keys or failed validation.
 */
package com.example.bestphotoframe.foundation.update

import android.content.Context
import android.content.pm.PackageManager
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class AppUpdateClient(
    private val context: Context,
) {
    @Throws(PackageManager.NameNotFoundException::class, IOException::class, JSONException::class)
    fun check(): AppUpdateCheck {
        // The manifest URL and the APK prefix both pass through CloudApiEndpoint.redirect, so the
        // prefix check in validateRelease compares against the same transformed base.
        val endpoint = URL(CloudApiEndpoint.redirect(MANIFEST_URL))
        val connection = endpoint.openConnection() as HttpURLConnection

        try {
            connection.apply {
                requestMethod = "GET"
                // Redirects are not followed, so a 3xx response reaches the status check below and
                // is rejected like any other non-200 code.
                instanceFollowRedirects = false
                useCaches = false
                connectTimeout = CONNECT_TIMEOUT_MILLIS
                readTimeout = READ_TIMEOUT_MILLIS
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
            val statusCode = connection.responseCode
            if (statusCode != HttpURLConnection.HTTP_OK) {
                // The message carries the code; for example, a 404 yields
                // update_manifest_http_404.
                throw IllegalStateException("update_manifest_http_$statusCode")
            }
            val body = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use { it.readText() }
            val manifest = JSONObject(body)
            // A missing minimumSupportedVersionCode defaults to 1 and changelog to empty. A
            // missing, zero or negative sizeBytes becomes null. The hash is lowercased so that the
            // lowercase-only pattern in validateRelease also accepts uppercase hex.
            val release = AppUpdateRelease(
                versionCode = manifest.getLong("versionCode"),
                versionName = manifest.getString("versionName"),
                minimumSupportedVersionCode = manifest.optLong("minimumSupportedVersionCode", 1L),
                apkUrl = manifest.getString("apkUrl"),
                sha256 = manifest.getString("sha256").lowercase(Locale.ROOT),
                changelog = manifest.optString("changelog", ""),
                sizeBytes = manifest.optLong("sizeBytes", -1L).takeIf { it > 0L },
            )
            // Validation runs before the installed version is read, so a bad manifest fails here
            // with IllegalArgumentException from require.
            validateRelease(release)
            return AppUpdateCheck(
                currentVersionCode = AppUpdateVersion.versionCode(context),
                currentVersionName = AppUpdateVersion.versionName(context),
                release = release,
            )
        } finally {
            // Runs on success and on every exception, including a failed validation.
            connection.disconnect()
        }
    }

    private fun validateRelease(release: AppUpdateRelease) {
        require(release.versionCode > 0L) { "update_manifest_version_invalid" }
        require(release.versionName.isNotBlank()) { "update_manifest_name_invalid" }
        require(release.minimumSupportedVersionCode > 0L) { "update_manifest_min_version_invalid" }
        require(release.sha256.matches(Regex("^[0-9a-f]{64}$"))) { "update_manifest_sha_invalid" }
        // Only APKs served from the trusted download location are accepted.
        require(release.apkUrl.startsWith(CloudApiEndpoint.redirect(ALLOWED_APK_PREFIX))) { "update_manifest_apk_url_invalid" }
    }

    companion object {
        const val MANIFEST_URL = "https://updates.example/downloads/update.json"
        private const val ALLOWED_APK_PREFIX = "https://updates.example/downloads/"
        private const val CONNECT_TIMEOUT_MILLIS = 2_500
        private const val READ_TIMEOUT_MILLIS = 4_000
    }
}
