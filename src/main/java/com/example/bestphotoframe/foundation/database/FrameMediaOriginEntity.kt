package com.example.bestphotoframe.foundation.database

import androidx.room.Entity
import androidx.room.Index

/**
 * The key is the source pair, so one source key links one media; several may share a mediaId.
 */
@Entity(
    tableName = "frame_media_origins",
    primaryKeys = ["sourceDeviceId", "sourceKey"],
    indices = [Index(value = ["mediaId"]), Index(value = ["sourceDeviceId"])],
)
data class FrameMediaOriginEntity(
    val mediaId: String,
    val sourceDeviceId: String,
    val sourceKey: String,
    val linkedAtEpochMillis: Long,
)
