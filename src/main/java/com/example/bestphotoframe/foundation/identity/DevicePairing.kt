/*
 * Links a source device to a target device within one family; its confirmation and revocation
 * times are both null by default.
 */
package com.example.bestphotoframe.foundation.identity

data class DevicePairing(
    val pairingId: String,
    val familyId: String,
    val sourceDeviceId: String,
    val targetDeviceId: String,
    val createdAtEpochMillis: Long,
    val confirmedAtEpochMillis: Long? = null,
    val revokedAtEpochMillis: Long? = null,
)
