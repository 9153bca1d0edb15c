/*
 * Album record with nullable optional details and Long timestamps; as a data class it compares,
 * hashes and copies by all twelve fields.
 */
package com.example.bestphotoframe.foundation.catalog

data class RemoteFrameAlbum(
    val albumId: String,
    val name: String,
    val description: String?,
    val coverMediaId: String?,
    val startDateEpochMillis: Long?,
    val endDateEpochMillis: Long?,
    val locationText: String?,
    val slideshowEnabled: Boolean,
    val sortOrder: Int,
    val updatedAtEpochMillis: Long,
    val photoCount: Int,
    val hiddenPhotoCount: Int
)
