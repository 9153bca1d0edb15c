/*
 * Maps pairing failure detail strings to a fixed set of error codes, each carrying a message key.
 * fromDetail lowercases the detail and tests substrings in a fixed order, so the first matching
 * branch wins and anything unmatched becomes UNKNOWN.
 */
package com.example.bestphotoframe.foundation.pairing

enum class PairingErrorCode(val messageKey: String) {
    INVALID_FRAME_ADDRESS("pairing.error.invalid_frame_address"),
    FRAME_BUSY("pairing.error.frame_busy"),
    INVALID_HELLO("pairing.error.invalid_hello"),
    ROLE_MISMATCH("pairing.error.role_mismatch"),
    SESSION_MISMATCH("pairing.error.session_mismatch"),
    SESSION_EXPIRED("pairing.error.session_expired"),
    CONFIRM_SEND_FAILED("pairing.error.confirm_send_failed"),
    CONNECTION_CLOSED("pairing.error.connection_closed"),
    PEER_REJECTED("pairing.error.peer_rejected"),
    USER_REJECTED("pairing.error.user_rejected"),
    AUTH_FAILED("pairing.error.auth_failed"),
    UNKNOWN("pairing.error.unknown"),
    ;

    companion object {
        fun fromDetail(detail: String): PairingErrorCode {
            val normalized = detail.lowercase()
            // Order matters: "session_expired_hello" yields INVALID_HELLO because the broad
            // "hello" test runs first, and "auth" is tested last. The address and confirm-failure
            // checks match only at the start of the detail.
            return when {
                normalized.startsWith("invalid_frame_address") -> INVALID_FRAME_ADDRESS
                normalized.contains("frame_busy") -> FRAME_BUSY
                normalized.contains("hello") -> INVALID_HELLO
                normalized.contains("accepts_phone_only") ||
                    normalized.contains("pairs_with_frame_only") -> ROLE_MISMATCH
                normalized.contains("session_mismatch") -> SESSION_MISMATCH
                normalized.contains("session_expired") -> SESSION_EXPIRED
                normalized.startsWith("confirm_send_failed") -> CONFIRM_SEND_FAILED
                normalized.contains("connection_closed") -> CONNECTION_CLOSED
                normalized.contains("trial_phone_limit") -> PEER_REJECTED
                normalized.contains("auth") -> AUTH_FAILED
                else -> UNKNOWN
            }
        }
    }
}
