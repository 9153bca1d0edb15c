package com.example.bestphotoframe.ui.frame

/**
 * id may be null, unlike SystemPhoto.albumId; SystemAlbumItem expects photos to be non-empty.
 */
internal data class SystemAlbum(
    val id: String?,
    val name: String,
    val photos: List<SystemPhoto>
)
