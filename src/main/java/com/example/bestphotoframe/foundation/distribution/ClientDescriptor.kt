/*
 * Describes one client build; all six fields are required, none has a default.
 */
package com.example.bestphotoframe.foundation.distribution

data class ClientDescriptor(
    val appVersion: String,
    val buildNumber: Int,
    val target: DistributionTarget,
    val channel: ReleaseChannel,
    val region: ServiceRegion,
    val capabilities: ClientCapabilities
)
