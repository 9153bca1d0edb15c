/*
 * Derives a stable commercial device id by taking a SHA-256 hash of the normalized Android ID
 * under a fixed namespace. Failures are returned as a failed Result rather than thrown.
 */
package com.example.bestphotoframe.foundation.commercial

import android.content.Context
import android.provider.Settings
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Locale

class CommercialDeviceIdentityProvider(context: Context) {
    private val appContext = context.applicationContext

    fun resolve(): Result<CommercialDeviceIdentity> {
        return runCatching {
            val androidId = Settings.Secure.getString(
                appContext.contentResolver,
                Settings.Secure.ANDROID_ID
            )?.trim()?.lowercase(Locale.ROOT).orEmpty()
            // require throws here, and runCatching turns that into a failed Result. Both an empty
            // ID and one specific hardcoded value are rejected.
            require(androidId.isNotEmpty() && androidId != KNOWN_BROKEN_ANDROID_ID) {
                "commercial_android_id_unavailable"
            }
            val digest = MessageDigest.getInstance("SHA-256")
                .digest("$IDENTITY_NAMESPACE|$androidId".toByteArray(StandardCharsets.UTF_8))
            // Each byte is masked to 0–255 before hex formatting, so the id is the prefix plus 64
            // lowercase hex characters.
            val id = ID_PREFIX + digest.joinToString("") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }
            CommercialDeviceIdentity(
                commercialDeviceId = id,
                androidIdSuffix = androidId.takeLast(4)
            )
        }
    }

    companion object {
        private const val IDENTITY_NAMESPACE = "bestphotoframe-commercial-device-v1"
        private const val ID_PREFIX = "bpfcd1_"
        private const val KNOWN_BROKEN_ANDROID_ID = "9774d56d682e549c"
    }
}
