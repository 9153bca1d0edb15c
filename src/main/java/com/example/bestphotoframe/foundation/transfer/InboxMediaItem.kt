/*
 * Describes one received inbox media entry: stored URI, name, type, sender, size, SHA-256 hash,
 * receipt time and status.
 */
package com.example.bestphotoframe.foundation.transfer

/**
 * Without an explicit status, an entry starts as FRAME_INCLUDED.
 */
data class InboxMediaItem(
    val mediaId: String,
    val mediaUri: String,
    val displayName: String,
    val mimeType: String,
    val sourceDeviceId: String,
    val sizeBytes: Long,
    val sha256: String,
    val receivedAtEpochMillis: Long,
    val status: String = "FRAME_INCLUDED",
)
