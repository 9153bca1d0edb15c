/*
 * Holds one device's ids, type and status, plus an optional display name, model and app version.
 */
package com.example.bestphotoframe.foundation.family

data class CloudFamilyDeviceSummary(
    val id: String,
    val deviceId: String,
    val installationId: String,
    val deviceType: String,
    val displayName: String?,
    val model: String?,
    val appVersion: String?,
    val status: String,
)
