/*
 * Creates an album on the IO dispatcher, then records the outcome in the shared management state:
 * success selects the new album and requests a refresh, and failure sets the failure flag.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun frameAlbumManagementToolbarMutation(
    state: FrameAlbumManagementState,
    repository: PhotoOrganizationRepository,
    name: String,
    description: String,
) {
    val result = withContext(Dispatchers.IO) {
        createAlbumResult(repository, name, description)
    }
    result.onSuccess { album ->
        state.selectAlbum(album.albumId)
        state.requestRefresh()
    }
    result.onFailure {
        state.mutationFailed = true
    }
    // Cleared last, whichever outcome occurred.
    state.mutationInFlight = false
}
