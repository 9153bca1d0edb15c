/*
 * Holds a frame found by discovery: its service name, nullable identity, address and extra ports,
 * and first-seen and last-seen times in epoch milliseconds.
 */
package com.example.bestphotoframe.foundation.lan

data class DiscoveredFrame(
    val serviceName: String,
    val deviceId: String?,
    val hostAddress: String?,
    val port: Int,
    val mediaPort: Int? = null,
    val catalogPort: Int? = null,
    val protocolVersion: Int?,
    val firstSeenAtEpochMillis: Long,
    val lastSeenAtEpochMillis: Long
)
