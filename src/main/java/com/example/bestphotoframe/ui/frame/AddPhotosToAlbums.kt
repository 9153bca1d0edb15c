/*
 * Adds each listed photo to each listed album, returning false if any repository call throws.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository

internal fun addPhotosToAlbums(
    repository: PhotoOrganizationRepository,
    mediaIds: List<String>,
    albumIds: Set<String>,
): Boolean = runCatching {
    // Two photos and three albums make six calls, and a throw skips the remaining ones.
    mediaIds.forEach { mediaId ->
        albumIds.forEach { albumId ->
            repository.addPhotoToAlbum(mediaId = mediaId, albumId = albumId)
        }
    }
    Unit
}.isSuccess
