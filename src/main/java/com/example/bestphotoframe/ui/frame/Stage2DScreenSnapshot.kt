package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun stage2DScreenSnapshot(
    repository: PhotoOrganizationRepository,
    reviewItems: List<InboxMediaItem>
): Result<FrameAlbumSnapshot> = withContext(Dispatchers.IO) {
    // Failures come back as a failed Result instead of being thrown.
    runCatching {
        // All ids keep list order; an item neither visible nor hidden appears only in that list.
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
