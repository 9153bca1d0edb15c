/*
 * Room join row between a photo and an album; the composite key allows each pair once, and the
 * albumId plus sortOrder index serves ordered album listings.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Entity
import androidx.room.Index

/**
 * One row per photo and album pair.
 */
@Entity(
    tableName = "frame_photo_albums",
    primaryKeys = ["mediaId", "albumId"],
    indices = [
        Index(value = ["mediaId"]),
        Index(value = ["albumId"]),
        Index(value = ["albumId", "sortOrder"]),
    ],
)
data class FramePhotoAlbumEntity(
    val mediaId: String,
    val albumId: String,
    val sortOrder: Int,
    val addedAtEpochMillis: Long,
)
