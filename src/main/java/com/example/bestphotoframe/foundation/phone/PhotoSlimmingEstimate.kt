package com.example.bestphotoframe.foundation.phone

/**
 * Byte totals are Longs because an Int would overflow past about 2 GiB.
 */
data class PhotoSlimmingEstimate(
    val eligibleCount: Int,
    val originalBytes: Long,
    val sampledCount: Int,
    val estimatedAfterBytes: Long,
    val estimatedReleasedBytes: Long,
)
