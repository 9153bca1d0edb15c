/*
 * An immutable snapshot of LAN discovery. Only localDeviceId has no default, so it must always be
 * supplied. Every other field starts idle, empty or null.
 */
package com.example.bestphotoframe.foundation.lan

data class LanDiscoveryState(
    val mode: LanDiscoveryMode = LanDiscoveryMode.IDLE,
    val status: LanDiscoveryStatus = LanDiscoveryStatus.IDLE,
    val localDeviceId: String,
    val registeredServiceName: String? = null,
    val discoveredFrames: List<DiscoveredFrame> = emptyList(),
    val lastErrorCode: Int? = null,
    val lastErrorMessage: String? = null,
)
