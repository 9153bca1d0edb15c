/*
 * Holds a device's public key fingerprint and credential version, with a revocation time that is
 * null by default.
 */
package com.example.bestphotoframe.foundation.identity

data class DeviceCredential(
    val deviceId: String,
    val publicKeyFingerprint: String,
    val credentialVersion: Int,
    val createdAtEpochMillis: Long,
    val revokedAtEpochMillis: Long? = null,
)
