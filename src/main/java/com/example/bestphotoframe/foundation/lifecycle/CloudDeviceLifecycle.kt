/*
 * The cloud-side record of one installation: its state, plus an optional name, last-seen time,
 * version and region. Platform defaults to ANDROID.
 */
package com.example.bestphotoframe.foundation.lifecycle

data class CloudDeviceLifecycle(
    val installationId: String,
    val state: CloudDeviceState,
    val displayName: String? = null,
    val lastSeenEpochMillis: Long? = null,
    val appVersion: String? = null,
    val platform: String = "ANDROID",
    val region: String? = null,
)
