/*
 * Holds staged items plus attempt and skip counts, and derives its totals from the items.
 */
package com.example.bestphotoframe.foundation.phone

data class PhotoSlimmingPreparedBatch(
    val preparedItems: List<PhotoSlimmingPendingItem>,
    val attemptedCount: Int,
    val skippedCount: Int
) {
    val preparedCount: Int
        get() = preparedItems.size

    /**
     * Recomputed from preparedItems on every read; an empty list gives 0.
     */
    val originalBytes: Long
        get() = preparedItems.sumOf { it.originalSizeBytes }

    val stagedBytes: Long
        get() = preparedItems.sumOf { it.stagedSizeBytes }
}
