/*
 * Holds what PairingCrypto.derive returns for one pairing session.
 */
package com.example.bestphotoframe.foundation.pairing

data class PairingDerivedSecret(
    val trustSecret: ByteArray,
    val sasCode: String,
    val transcriptHashHex: String,
)
