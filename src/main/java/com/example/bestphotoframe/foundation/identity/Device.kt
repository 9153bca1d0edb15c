/*
 * Describes one phone or frame in a family, with an optional owner, a trust state that defaults to
 * PENDING and an optional last-seen time.
 */
package com.example.bestphotoframe.foundation.identity

data class Device(
    val deviceId: String,
    val familyId: String,
    val deviceType: DeviceType,
    val displayName: String,
    val ownerMemberId: String? = null,
    val trustState: DeviceTrustState = DeviceTrustState.PENDING,
    val createdAtEpochMillis: Long,
    val lastSeenAtEpochMillis: Long? = null,
)
