/*
 * Records one item transferred to a frame device, timed in epoch milliseconds.
 */
package com.example.bestphotoframe.foundation.phone

data class TransferHistoryRecord(
    val frameDeviceId: String,
    val sourceKey: String,
    val displayName: String,
    val sizeBytes: Long,
    val transferredAtEpochMillis: Long
)
