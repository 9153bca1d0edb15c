/*
 * Adds a batch of photos to the chosen albums on the IO dispatcher and records the outcome in the
 * shared management state.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun frameBatchPhotoAlbumMutation(
    state: FrameAlbumManagementState,
    mediaIds: List<String>,
    albumIds: Set<String>,
    photoOrganizationRepository: PhotoOrganizationRepository,
    selectedAlbumIds: MutableState<Set<String>>,
) {
    val added = withContext(Dispatchers.IO) {
        addPhotosToAlbums(
            repository = photoOrganizationRepository,
            mediaIds = mediaIds,
            albumIds = albumIds,
        )
    }
    // Assigned on every run, so a success clears a failure left by an earlier mutation.
    state.mutationFailed = !added
    state.mutationInFlight = false
    // On failure the album selection stays and no refresh is requested.
    if (added) {
        // Clear the album selection once the photos were added
        selectedAlbumIds.value = emptySet()
        state.requestRefresh()
    }
}
