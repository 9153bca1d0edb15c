/*
 * Maps one frame_inbox row, keyed by mediaId, holding a received file's URI, name, type, source
 * device, size, hash, receipt time and status.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
    tableName = "frame_inbox"
)
data class FrameInboxEntity(
    @PrimaryKey
    val mediaId: String,
    val mediaUri: String,
    val displayName: String,
    val mimeType: String,
    val sourceDeviceId: String,
    val sizeBytes: Long,
    val sha256: String,
    val receivedAtEpochMillis: Long,
    val status: String
)
