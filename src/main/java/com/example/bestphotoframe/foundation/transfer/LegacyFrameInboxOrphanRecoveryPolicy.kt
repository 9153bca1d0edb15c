/*
 * Parses inbox file names of the form bpf_<digits>_<8 hex chars>.<extension> and picks a media ID
 * for each one. An existing candidate is reused when exactly one usable candidate starts with the
 * name's prefix; otherwise the ID is derived from the name and content hash. Extensions also map
 * to MIME types.
 */
package com.example.bestphotoframe.foundation.transfer

import java.security.MessageDigest
import java.util.Locale

object LegacyFrameInboxOrphanRecoveryPolicy {
    /**
     * Group 1 is the digits, group 2 the 8-hex prefix and group 3 an extension of 1 to 8 letters
     * or digits.
     */
    private val fileNamePattern = Regex("""^bpf_(\d+)_([0-9a-fA-F]{8})\.([A-Za-z0-9]{1,8})$""")

    fun isCanonicalMediaFileName(fileName: String): Boolean {
        return parseFileName(fileName) != null
    }

    fun parseFileName(fileName: String): ParsedName? {
        val match = fileNamePattern.matchEntire(fileName) ?: return null
        // A digit run too long for a Long makes the name non-canonical rather than throwing.
        // Example: bpf_42_A1B2C3D4.JPG gives 42, a1b2c3d4 and jpg.
        val receivedAtEpochMillis = match.groupValues[1].toLongOrNull() ?: return null
        return ParsedName(
            receivedAtEpochMillis = receivedAtEpochMillis,
            mediaIdPrefix = match.groupValues[2].lowercase(Locale.ROOT),
            extension = match.groupValues[3].lowercase(Locale.ROOT),
        )
    }

    fun chooseMediaId(
        fileName: String,
        parsed: ParsedName,
        candidateIds: Set<String>,
        unavailableIds: Set<String>,
        sha256: String,
    ): String {
        val viableCandidates = candidateIds
            .filter { candidateId ->
                candidateId.take(8).equals(parsed.mediaIdPrefix, ignoreCase = true) &&
                    candidateId !in unavailableIds
            }
            .distinct()
        // Zero matches and several matches both fall back to the derived ID, so an ambiguous
        // prefix never picks a candidate.
        return if (viableCandidates.size == 1) {
            viableCandidates.single()
        } else {
            recoveredMediaId(fileName, parsed.mediaIdPrefix, sha256)
        }
    }

    /** ファイル名とハッシュから決定的に作る UUID v4 形式の ID。先頭 8 文字はファイル名のプレフィックス。 */
    fun recoveredMediaId(
        fileName: String,
        mediaIdPrefix: String,
        sha256: String,
    ): String {
        // The same name and hash, in any letter case, always give the same ID.
        val stableSource = "$fileName|${sha256.lowercase(Locale.ROOT)}"
        val digest = MessageDigest.getInstance("SHA-256").digest(stableSource.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
        val timeLow = mediaIdPrefix.lowercase(Locale.ROOT)
        // Hex indices 12 and 16 are skipped, so the fixed digits 4 and 8 take their places.
        val timeMid = hex.substring(8, 12)
        val timeHighPrefix = hex.substring(13, 16)
        val clockSequence = hex.substring(17, 20)
        val node = hex.substring(20, 32)
        return "$timeLow-$timeMid-4$timeHighPrefix-8$clockSequence-$node"
    }

    fun mimeTypeForExtension(extension: String): String {
        return when (extension.lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "heic", "heif" -> "image/heic"
            else -> "image/*"
        }
    }

    data class ParsedName(
        val receivedAtEpochMillis: Long,
        val mediaIdPrefix: String,
        val extension: String,
    )
}
