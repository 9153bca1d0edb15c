/*
 * Room row for table frame_albums, keyed by albumId; FrameAlbumDao_Impl stores slideshowEnabled as
 * 1 or 0 and each null field as SQL NULL.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "frame_albums")
data class FrameAlbumEntity(
    @PrimaryKey val albumId: String,
    val name: String,
    val description: String?,
    val coverMediaId: String?,
    val startDateEpochMillis: Long?,
    val endDateEpochMillis: Long?,
    val locationText: String?,
    val slideshowEnabled: Boolean,
    val sortOrder: Int,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long
)
