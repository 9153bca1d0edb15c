/*
 * Encodes and decodes claim QR content: a custom-scheme URI whose query carries an 8-digit short
 * code, an optional claim token and an optional family id. buildShortCode writes only the code and
 * family parameters. parse also accepts a bare 8-digit string or a token and returns null when
 * neither credential is usable.
 */
package com.example.bestphotoframe.foundation.frameclaim

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object ClaimQrCodec {
    private const val SCHEME = "bestphotoframe"
    private const val HOST = "claim"

    fun buildShortCode(
        shortCode: String,
        expectedFamilyId: String? = null,
    ): String {
        // Non-digits are dropped before the length check, so "1234-5678" becomes "12345678" and
        // passes, while 7 or 9 digits throw IllegalArgumentException.
        val normalizedCode = shortCode.filter { it.isDigit() }
        require(normalizedCode.length == 8) { "claim_short_code_invalid" }
        return buildString {
            append("$SCHEME://$HOST?code=")
            append(URLEncoder.encode(normalizedCode, "UTF-8"))
            expectedFamilyId?.trim()?.takeIf { it.isNotEmpty() }?.let { familyId ->
                append("&family=")
                append(URLEncoder.encode(familyId, "UTF-8"))
            }
        }
    }

    fun parse(raw: String): ClaimQrPayload? {
        val text = raw.trim()
        // A plain 8-digit scan skips URI parsing and carries no token or family.
        if (text.length == 8 && text.all(Char::isDigit)) {
            return ClaimQrPayload(shortCode = text, claimToken = null, expectedFamilyId = null)
        }
        val uri = runCatching { URI(text) }.getOrNull() ?: return null
        if (!uri.scheme.equals(SCHEME, ignoreCase = true) || !uri.host.equals(HOST, ignoreCase = true)) {
            return null
        }
        val params = parseQuery(uri.rawQuery)
        val shortCode = params["code"]
            ?.filter(Char::isDigit)
            ?.takeIf { it.length == 8 }
        // A token shorter than 32 characters after trimming counts as absent rather than failing
        // the whole parse.
        val token = params["token"]
            ?.trim()
            ?.takeIf { it.length >= 32 }
        // Either credential alone is enough; a family id on its own is not.
        if (shortCode == null && token == null) return null
        return ClaimQrPayload(
            shortCode = shortCode,
            claimToken = token,
            expectedFamilyId = params["family"]?.trim()?.takeIf { it.isNotEmpty() && it.length <= 160 },
        )
    }

    /**
     * Splits on '&' and then on the first '='. A pair without '=' maps to an empty value, and a
     * repeated key keeps its last value.
     */
    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        return buildMap {
            rawQuery.split("&").forEach { pair ->
                val separator = pair.indexOf('=')
                val rawKey = if (separator >= 0) pair.substring(0, separator) else pair
                val rawValue = if (separator >= 0) pair.substring(separator + 1) else ""
                put(
                    URLDecoder.decode(rawKey, "UTF-8"),
                    URLDecoder.decode(rawValue, "UTF-8"),
                )
            }
        }
    }
}
