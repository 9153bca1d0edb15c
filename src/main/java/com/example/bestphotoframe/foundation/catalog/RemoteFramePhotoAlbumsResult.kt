/*
 * Pairs one media id with its album ids; equality compares list contents.
 */
package com.example.bestphotoframe.foundation.catalog

data class RemoteFramePhotoAlbumsResult(
    val mediaId: String,
    val albumIds: List<String>
)
