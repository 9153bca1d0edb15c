/*
 * Resolves the active playback album on the IO dispatcher into its name and the set of its photos'
 * media ids.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.organization.FramePlaybackSelectionStore
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stage2DRootPlaybackSnapshot(
    repository: PhotoOrganizationRepository,
    store: FramePlaybackSelectionStore,
    activePlaybackAlbumId: MutableState<String?>
): Pair<String?, Set<String>> = withContext(Dispatchers.IO) {
    // With no album selected, the result is (null, empty set).
    val albumId = activePlaybackAlbumId.value
        ?: return@withContext null to emptySet()
    val album = repository.listAlbums().firstOrNull { it.albumId == albumId }
    // A stale id that matches no album is cleared from the store, so later calls take the no-album
    // path at once.
    if (album == null) {
        store.setActiveAlbumId(null)
        return@withContext null to emptySet()
    }
    album.name to repository.listPhotosForAlbum(albumId).map { it.mediaId }.toSet()
}
