/*
 * Snapshot of the hotspot; SSID and passphrase are set only when ACTIVE.
 */
package com.example.bestphotoframe.foundation.phone

data class PhoneDirectHotspotState(
    val status: PhoneDirectHotspotStatus = PhoneDirectHotspotStatus.IDLE,
    val ssid: String? = null,
    val passphrase: String? = null,
    val failureReason: Int? = null,
)
