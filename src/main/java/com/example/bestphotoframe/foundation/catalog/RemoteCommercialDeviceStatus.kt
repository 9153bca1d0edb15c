/*
 * Holds one remote device's id and entitlement state, with an optional model.
 */
package com.example.bestphotoframe.foundation.catalog

data class RemoteCommercialDeviceStatus(
    val commercialDeviceId: String,
    val model: String?,
    val entitlementState: String
)
