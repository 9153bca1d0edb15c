/*
 * Enumerates pairing stages, from idle through code verification to paired, rejected, expired or
 * error.
 */
package com.example.bestphotoframe.foundation.pairing

enum class PairingStatus {
    IDLE,
    WAITING_FOR_PEER,
    CONNECTING,
    VERIFY_CODE,
    LOCAL_CONFIRMED,
    PAIRED,
    REJECTED,
    EXPIRED,
    ERROR
}
