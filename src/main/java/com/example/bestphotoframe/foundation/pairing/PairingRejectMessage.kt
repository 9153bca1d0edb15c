/*
 * Names a session and the reason given for refusing to pair.
 */
package com.example.bestphotoframe.foundation.pairing

data class PairingRejectMessage(
    val sessionId: String,
    val reason: String,
)
