/*
 * Snapshot of one sync session: target frame, selection, totals fixed at start, and running
 * progress and control state. An empty explicitSourceKeys makes selection fall back to the range.
 */
package com.example.bestphotoframe.foundation.phone

data class PhoneSyncSession(
    val frameDeviceId: String,
    val range: PhotoDiscoveryRange,
    val explicitSourceKeys: Set<String> = emptySet(),
    val totalCountAtStart: Int,
    val totalBytesAtStart: Long,
    val startedAtEpochMillis: Long,
    val paused: Boolean = false,
    val completedCount: Int = 0,
    val completedBytes: Long = 0,
    val currentItemIndex: Int = 0,
    val currentItemName: String? = null,
    val currentItemBytes: Long = 0,
    val currentItemTotalBytes: Long = 0,
    val controlRequest: PhoneSyncControlRequest = PhoneSyncControlRequest.NONE,
)
