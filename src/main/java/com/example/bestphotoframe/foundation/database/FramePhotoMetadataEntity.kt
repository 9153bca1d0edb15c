/*
 * Room table with one optional metadata row per photo; indices on capture time, update time and
 * favorite support filtering and sorting by those columns.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One row per photo, keyed by mediaId. favorite is stored as 0 or 1.
 */
@Entity(
    tableName = "frame_photo_metadata",
    indices = [
        Index(value = ["capturedAtEpochMillis"]),
        Index(value = ["updatedAtEpochMillis"]),
        Index(value = ["favorite"]),
    ],
)
/**
 * Null text and capture-time fields are stored as SQL NULL.
 */
data class FramePhotoMetadataEntity(
    @PrimaryKey val mediaId: String,
    val title: String?,
    val note: String?,
    val capturedAtEpochMillis: Long?,
    val locationText: String?,
    val favorite: Boolean,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
