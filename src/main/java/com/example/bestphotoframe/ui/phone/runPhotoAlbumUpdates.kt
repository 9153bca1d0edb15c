/*
 * Adds each target photo to the selected albums one request at a time, stopping at the first
 * failed request, then reports the saved results and prunes the selection state. The saving flag
 * is cleared last, after all other state is updated.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoAlbumsResult
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

internal suspend fun runPhotoAlbumUpdates(
    targets: List<RemoteFramePhoto>,
    selectedAlbumIds: List<String>,
    catalogClient: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    onAlbumMembershipResults: (List<RemoteFramePhotoAlbumsResult>) -> Unit,
    selectionMode: MutableMap<String, Boolean>,
    albumSheetFeedbackFailed: MutableState<Boolean>,
    albumSheetSaving: MutableState<Boolean>,
) {
    val updatedPhotos = mutableListOf<RemoteFramePhotoAlbumsResult>()
    for (photo in targets) {
        // Keeps the photo's current albums and appends the selected ones without duplicates, so
        // [a, b] plus [b, c] gives [a, b, c].
        val desiredAlbumIds = (photo.albumIds + selectedAlbumIds).distinct()
        val result = catalogClient.setPhotoAlbums(
            frame = frame,
            mediaId = photo.mediaId,
            albumIds = desiredAlbumIds,
        ).getOrNull()
        if (result == null) {
            albumSheetFeedbackFailed.value = true
            break
        } else {
            updatedPhotos += result
        }
    }

    if (updatedPhotos.isNotEmpty()) {
        onAlbumMembershipResults(updatedPhotos)
    }

    if (!albumSheetFeedbackFailed.value) {
        selectionMode.clear()
    } else {
        // On failure only the saved photos leave the selection, so the unsaved photos stay
        // selected.
        updatedPhotos.forEach { saved ->
            selectionMode.remove(saved.mediaId)
        }
    }
    albumSheetSaving.value = false
}
