/*
 * Immutable entitlement record pairing a commercial device id with an ad-free lifetime flag and
 * status.
 */
package com.example.bestphotoframe.foundation.commercial

data class CloudCommercialDeviceStatus(
    val commercialDeviceId: String,
    val adFreeLifetime: Boolean,
    val entitlementStatus: String,
)
