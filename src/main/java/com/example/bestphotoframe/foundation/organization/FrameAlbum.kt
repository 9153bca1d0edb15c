/*
 * Holds one album's settings: its name, optional description, cover, date range and location,
 * slideshow flag, sort position and timestamps.
 */
package com.example.bestphotoframe.foundation.organization

data class FrameAlbum(
    val albumId: String,
    val name: String,
    val description: String?,
    val coverMediaId: String?,
    val startDateEpochMillis: Long?,
    val endDateEpochMillis: Long?,
    val locationText: String?,
    val slideshowEnabled: Boolean,
    val sortOrder: Int,
    val createdAtEpochMillis: Long,
    val updatedAtEpochMillis: Long,
)
