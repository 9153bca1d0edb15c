/*
 * Links one media item to one album, with its position and time added.
 */
package com.example.bestphotoframe.foundation.organization

data class FramePhotoAlbumMembership(
    val mediaId: String,
    val albumId: String,
    val sortOrder: Int,
    val addedAtEpochMillis: Long,
)
