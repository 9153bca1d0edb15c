/*
 * Storage byte counts: total, available, and the part used by media.
 */
package com.example.bestphotoframe.ui.frame

internal data class FrameStorageSummary(
    val totalBytes: Long,
    val availableBytes: Long,
    val mediaBytes: Long,
)
