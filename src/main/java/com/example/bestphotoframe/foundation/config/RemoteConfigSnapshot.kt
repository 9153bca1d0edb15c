/*
 * Holds remote config values; the compatibility check reads the two build numbers and
 * maintenanceMode, while the other fields default to empty, null or false.
 */
package com.example.bestphotoframe.foundation.config

data class RemoteConfigSnapshot(
    val minimumSupportedBuild: Int,
    val latestBuild: Int,
    val featureFlags: Map<String, Boolean> = emptyMap(),
    val resourcePackVersion: Int? = null,
    val maintenanceMode: Boolean = false,
)
