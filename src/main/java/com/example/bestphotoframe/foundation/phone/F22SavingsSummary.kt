/*
 * Holds the estimator's byte totals and derives the combined saving and its share of scanned
 * media.
 */
package com.example.bestphotoframe.foundation.phone

import kotlin.math.roundToInt

data class F22SavingsSummary(
    val deleteBytes: Long,
    val compressBytes: Long,
    val unestimatedCompressionCount: Int,
    val scannedMediaBytes: Long,
) {
    val totalBytes: Long get() = deleteBytes + compressBytes
    /**
     * For example, 30 MiB saved out of 120 MiB scanned gives 25. A scanned size of zero or less
     * gives 0, and the result is capped at 100.
     */
    val estimatedPercent: Int
        get() = if (scannedMediaBytes <= 0L) 0 else ((totalBytes.toDouble() / scannedMediaBytes.toDouble()) * 100.0).coerceIn(0.0, 100.0).roundToInt()
}
