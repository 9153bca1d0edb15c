/*
 * Immutable device record; model and appVersion may be null, while the other fields are required.
 */
package com.example.bestphotoframe.foundation.cloud

data class CloudDeviceSummary(
    val id: String,
    val installationId: String,
    val deviceType: String,
    val model: String?,
    val appVersion: String?,
    val status: String,
)
