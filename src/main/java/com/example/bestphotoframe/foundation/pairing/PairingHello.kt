/*
 * Values one side sends to open a pairing session, including its public key and nonce.
 */
package com.example.bestphotoframe.foundation.pairing

import com.example.bestphotoframe.foundation.identity.DeviceType

data class PairingHello(
    val sessionId: String,
    val deviceId: String,
    val deviceType: DeviceType,
    val displayName: String,
    val publicKeyBytes: ByteArray,
    val nonce: ByteArray,
)
