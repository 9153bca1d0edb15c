/*
 * Immutable ad settings: an on/off flag plus integer interval and display-time limits.
 */
package com.example.bestphotoframe.foundation.commercial

data class AdPolicy(
    val enabled: Boolean,
    val minimumIntervalMinutes: Int,
    val minimumPhotoInterval: Int,
    val displaySeconds: Int,
)
