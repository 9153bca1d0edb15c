/*
 * Builds the album snapshot for the frame screen from the review items. The item list is split by
 * status into visible and hidden id sets, and the repository supplies the sorted albums and each
 * photo's memberships. All repository work runs on the IO dispatcher, and any exception comes back
 * as a failed Result.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stage2DScreenSnapshot(
    repository: PhotoOrganizationRepository,
    reviewItems: List<InboxMediaItem>
): Result<FrameAlbumSnapshot> = withContext(Dispatchers.IO) {
    runCatching {
        // Every review item's id gets membership data, including items that are neither visible
        // nor hidden. For example, items A (visible), B (hidden) and C (other status) give ids [A,
        // B, C], visible {A} and hidden {B}.
        loadFrameAlbumSnapshot(
            repository,
            reviewItems.map { it.mediaId },
            reviewItems
                .filter { FrameMediaStatus.isVisible(it.status) }
                .map { it.mediaId }
                .toSet(),
            reviewItems
                .filter { FrameMediaStatus.isHidden(it.status) }
                .map { it.mediaId }
                .toSet()
        )
    }
}

// Albums in their sort order, and each listed photo's album ids.
internal fun loadFrameAlbumSnapshot(
    repository: PhotoOrganizationRepository,
    mediaIds: List<String>,
    visibleMediaIds: Set<String>,
    hiddenMediaIds: Set<String>,
): FrameAlbumSnapshot {
    val albums = repository.listAlbums().sortedWith(FrameAlbumSortOrderComparator())
    // The repository is queried once per listed id. A repeated id collapses into a single map key.
    val memberships = mediaIds.associateWith { mediaId ->
        repository.listAlbumsForPhoto(mediaId).map { it.albumId }.toSet()
    }
    return FrameAlbumSnapshot(albums, memberships, visibleMediaIds, hiddenMediaIds)
}
