/*
 * Holds shared constants for frame discovery, plus a helper that builds a service instance name
 * from the trailing letters and digits of a device ID.
 */
package com.example.bestphotoframe.foundation.lan

/**
 * Service type, TXT record keys, ports and instance naming for local-network discovery of frames.
 */
object LanDiscoveryContract {
    const val SERVICE_TYPE = "_bestphotoframe._tcp."

    const val TXT_APP_ID = "app"
    const val TXT_DEVICE_ROLE = "role"
    const val TXT_DEVICE_ID = "id"
    const val TXT_PROTOCOL_VERSION = "pv"
    const val TXT_MEDIA_PORT = "mp"
    const val TXT_CATALOG_PORT = "cp"

    const val ROLE_FRAME = "frame"
    const val PAIRING_PORT = 42177
    const val MEDIA_TRANSFER_PORT = 42178
    const val FRAME_CATALOG_PORT = 42179
    const val DISCOVERY_PLACEHOLDER_PORT = PAIRING_PORT

    fun serviceInstanceName(deviceId: String): String {
        // Drops every character that is not a letter or digit, then keeps the last eight; for
        // example "ab-12:cd-34-ef-56-gh" gives "BestPhotoFrame-34ef56gh", and an ID with no
        // letters or digits gives "BestPhotoFrame-unknown".
        val suffix = deviceId.filter(Char::isLetterOrDigit).takeLast(8).ifBlank { "unknown" }
        return "BestPhotoFrame-$suffix"
    }
}
