package com.example.bestphotoframe.foundation.database

import androidx.room.Entity

/**
 * The key includes mediaId, so one source key may link several media.
 */
@Entity(
    tableName = "frame_media_origins",
    primaryKeys = ["mediaId", "sourceDeviceId", "sourceKey"],
)
data class FrameMediaOriginEntity(
    val mediaId: String,
    val sourceDeviceId: String,
    val sourceKey: String,
    val linkedAtEpochMillis: Long,
)
