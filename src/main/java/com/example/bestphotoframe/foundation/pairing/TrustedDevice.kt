/*
 * Records a paired device with its type, display name and pairing time in epoch milliseconds,
 * defaulting to TRIAL scope and no family id.
 */
package com.example.bestphotoframe.foundation.pairing

import com.example.bestphotoframe.foundation.identity.DeviceType

data class TrustedDevice(
    val deviceId: String,
    val deviceType: DeviceType,
    val displayName: String,
    val pairedAtEpochMillis: Long,
    val scope: TrustedDeviceScope = TrustedDeviceScope.TRIAL,
    val familyId: String? = null
)
