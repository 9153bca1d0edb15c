/*
 * Sends one photo's chosen album ids to a frame through the catalog client and reflects the
 * outcome in Compose state. On success the caller's callback gets the result and the picker
 * closes; on failure the error flag is set and the picker stays open.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState

import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoAlbumsResult
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

internal suspend fun applyAlbumMembership(
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    photo: RemoteFramePhoto,
    selectedAlbumIds: List<String>,
    onAlbumMembershipResult: (RemoteFramePhotoAlbumsResult) -> Unit,
    albumActionFailed: MutableState<Boolean>,
    showAlbumPicker: MutableState<Boolean>,
    albumActionInFlight: MutableState<Boolean>,
) {
    // A null from getOrNull is treated as failure, so nothing here propagates the call's error to
    // the caller.
    val result = client.setPhotoAlbums(frame, photo.mediaId, selectedAlbumIds).getOrNull()
    if (result == null) {
        albumActionFailed.value = true
    } else {
        onAlbumMembershipResult(result)
        showAlbumPicker.value = false
    }
    // Cleared on both paths, after the other state changes, so another album action can start.
    albumActionInFlight.value = false
}
