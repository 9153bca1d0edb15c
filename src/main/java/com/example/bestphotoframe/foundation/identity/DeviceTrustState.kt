/*
 * Trust levels a device can hold; a new Device defaults to PENDING.
 */
package com.example.bestphotoframe.foundation.identity

enum class DeviceTrustState {
    PENDING,
    TRUSTED,
    REVOKED,
}
