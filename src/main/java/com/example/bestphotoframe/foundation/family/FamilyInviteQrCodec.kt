/*
 * Turns an eight-digit invite code into a custom-scheme URI string and reads a code back from
 * scanned text. Both directions drop non-digits, so separators do not matter, and parse also
 * accepts a bare eight-digit string.
 */
package com.example.bestphotoframe.foundation.family

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object FamilyInviteQrCodec {
    private const val SCHEME = "bestphotoframe"
    private const val HOST = "family-invite"
    private const val CODE_LENGTH = 8

    fun build(code: String): String {
        val normalized = normalize(code)
        // Throws IllegalArgumentException unless exactly eight digits remain, so "1234-5678"
        // builds as 12345678.
        require(normalized.length == CODE_LENGTH) { "family_invite_code_invalid" }
        return "$SCHEME://$HOST?code=${URLEncoder.encode(normalized, "UTF-8")}"
    }

    fun parse(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.length == CODE_LENGTH && trimmed.all(Char::isDigit)) {
            return trimmed
        }

        // Malformed text yields null instead of throwing, and scheme and host are matched
        // case-insensitively.
        val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
        if (!uri.scheme.equals(SCHEME, ignoreCase = true) || !uri.host.equals(HOST, ignoreCase = true)) {
            return null
        }

        val query = uri.rawQuery ?: return null
        return query.split("&")
            .mapNotNull { item ->
                val parts = item.split("=", limit = 2)
                if (parts.size != 2) return@mapNotNull null
                val key = URLDecoder.decode(parts[0], "UTF-8")
                // Only the value of the "code" parameter is decoded.
                if (key == "code") URLDecoder.decode(parts[1], "UTF-8") else null
            }
            .firstOrNull()
            ?.let(::normalize)
            ?.takeIf { it.length == CODE_LENGTH }
    }

    private fun normalize(value: String): String = value.filter(Char::isDigit)
}
