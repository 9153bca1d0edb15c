/*
 * Counts of recovery outcomes plus released bytes, each defaulting to zero.
 */
package com.example.bestphotoframe.foundation.phone

data class PhotoSlimmingRecoverySummary(
    val finalizedCount: Int = 0,
    val cancelledCount: Int = 0,
    val missingBothCount: Int = 0,
    val releasedBytes: Long = 0L
)
