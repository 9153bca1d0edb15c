/*
 * Holds per-media user details: an optional title, note, capture time and location, plus a
 * favorite flag and timestamps.
 */
package com.example.bestphotoframe.foundation.organization

data class FramePhotoMetadata(
    val mediaId: String,
    val title: String?,
    val note: String?,
    val capturedAtEpochMillis: Long?,
    val locationText: String?,
    val favorite: Boolean,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
