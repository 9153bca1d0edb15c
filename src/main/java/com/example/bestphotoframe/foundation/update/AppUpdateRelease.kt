package com.example.bestphotoframe.foundation.update

/**
 * One release as update.json describes it; sizeBytes is null when the manifest gives none.
 */
data class AppUpdateRelease(
    val versionCode: Long,
    val versionName: String,
    val minimumSupportedVersionCode: Long,
    val apkUrl: String,
    val sha256: String,
    val changelog: String,
    val sizeBytes: Long?,
)
