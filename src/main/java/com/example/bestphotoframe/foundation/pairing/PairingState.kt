/*
 * Captures a pairing session as one immutable value: its status, the local and peer identities,
 * the session and its expiry, the verification code, both confirmation flags, error details and
 * the trusted devices.
 */
package com.example.bestphotoframe.foundation.pairing

import com.example.bestphotoframe.foundation.identity.DeviceType

/**
 * Only localDeviceId has no default, so every instance must supply it, and all other fields start
 * as null, false, empty or IDLE.
 */
data class PairingState(
    val status: PairingStatus = PairingStatus.IDLE,
    val localDeviceId: String,
    val localDeviceType: DeviceType? = null,
    val listeningPort: Int? = null,
    val sessionId: String? = null,
    val expiresAtEpochMillis: Long? = null,
    val peerDeviceId: String? = null,
    val peerDeviceType: DeviceType? = null,
    val peerDisplayName: String? = null,
    val sasCode: String? = null,
    val localConfirmed: Boolean = false,
    val remoteConfirmed: Boolean = false,
    val errorCode: PairingErrorCode? = null,
    val errorMessageKey: String? = null,
    val errorMessage: String? = null,
    val trustedDevices: List<TrustedDevice> = emptyList()
)
