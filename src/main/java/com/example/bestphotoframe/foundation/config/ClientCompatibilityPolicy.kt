/*
 * Maps the running build number and a remote config snapshot to a single compatibility decision,
 * checking the maintenance flag first, then the minimum build, then the latest build.
 */
package com.example.bestphotoframe.foundation.config

object ClientCompatibilityPolicy {
    fun evaluate(
        currentBuild: Int,
        config: RemoteConfigSnapshot,
    ): CompatibilityDecision = when {
        // Maintenance takes priority over every build check; with minimum 7 and latest 9, build 5
        // gives UPDATE_REQUIRED and build 8 gives UPDATE_AVAILABLE.
        config.maintenanceMode -> CompatibilityDecision.MAINTENANCE
        currentBuild < config.minimumSupportedBuild -> CompatibilityDecision.UPDATE_REQUIRED
        currentBuild < config.latestBuild -> CompatibilityDecision.UPDATE_AVAILABLE
        else -> CompatibilityDecision.SUPPORTED
    }
}
