/*
 * Cached entitlement: unknown until the server answers, then ads or ad-free.
 */
package com.example.bestphotoframe.foundation.commercial

enum class DeviceAdEntitlementState {
    UNKNOWN,
    FREE_WITH_ADS,
    AD_FREE,
}
