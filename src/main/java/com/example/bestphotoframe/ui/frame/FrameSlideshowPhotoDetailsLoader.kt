/*
 * Gathers the details shown for one slideshow item by making three repository reads. It takes the
 * stored note and capture time, the item's own received time, and the names of its albums sorted
 * by name. It also takes the description of the album now playing. The single listAlbums result
 * serves both the album filter and the playback lookup.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.FrameAlbum
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

internal class FrameSlideshowPhotoDetailsLoader(
    private val albumRepository: PhotoOrganizationRepository,
    private val current: InboxMediaItem,
    private val activePlaybackAlbumId: String?
) {
    fun load(): FrameSlideshowPhotoDetails {
        val stored = albumRepository.getPhotoMetadata(current.mediaId)
        val knownAlbums = albumRepository.listAlbums()
        val assignedAlbumIds = albumRepository.listAlbumsForPhoto(current.mediaId).map { it.albumId }.toSet()
        // An album is kept only if it appears both in listAlbums and in the photo's assignments.
        val photoAlbums = knownAlbums.filter { it.albumId in assignedAlbumIds }.sortedBy { it.name }
        // This is null when no playback album is active, when its id is not among the listed
        // albums, or when that album has no description.
        val playbackAlbumDescription = activePlaybackAlbumId?.let { albumId ->
            knownAlbums.firstOrNull { it.albumId == albumId }?.description
        }
        return FrameSlideshowPhotoDetails(
            stored.note,
            stored.capturedAtEpochMillis,
            current.receivedAtEpochMillis,
            photoAlbums.map(FrameAlbum::name),
            playbackAlbumDescription
        )
    }
}
