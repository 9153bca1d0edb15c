/*
 * Groups pending items with the epoch-millisecond time the batch was created.
 */
package com.example.bestphotoframe.foundation.phone

data class PhotoSlimmingPendingBatch(
    val createdAtEpochMillis: Long,
    val items: List<PhotoSlimmingPendingItem>,
)
