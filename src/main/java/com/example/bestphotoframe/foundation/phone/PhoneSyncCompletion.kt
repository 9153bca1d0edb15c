/*
 * Immutable record of a finished sync: frame, final totals and completion time.
 */
package com.example.bestphotoframe.foundation.phone

data class PhoneSyncCompletion(
    val frameDeviceId: String,
    val totalCount: Int,
    val totalBytes: Long,
    val completedAtEpochMillis: Long,
)
