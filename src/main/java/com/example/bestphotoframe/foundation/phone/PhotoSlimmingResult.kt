/*
 * Totals for a slimming run: item counts and byte sizes, all defaulting to zero.
 */
package com.example.bestphotoframe.foundation.phone

data class PhotoSlimmingResult(
    val completedCount: Int = 0,
    val skippedCount: Int = 0,
    val originalBytes: Long = 0L,
    val slimmedBytes: Long = 0L,
    val releasedBytes: Long = 0L
)
