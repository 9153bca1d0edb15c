/*
 * Deletes an album on a frame and writes the outcome into the editor's Compose state, clearing the
 * saving flag whichever way it ends.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

internal suspend fun deleteRemoteAlbum(
    catalogClient: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    deleting: RemoteFrameAlbum,
    onChanged: () -> Unit,
    pendingDeleteAlbum: MutableState<RemoteFrameAlbum?>,
    albumEditorFailed: MutableState<Boolean>,
    albumEditorSaving: MutableState<Boolean>,
) {
    // A failed call (null) and a false reply both count as failure.
    if (catalogClient.deleteAlbum(frame, deleting.albumId).getOrNull() == true) {
        pendingDeleteAlbum.value = null
        onChanged()
    } else {
        albumEditorFailed.value = true
    }
    albumEditorSaving.value = false
}
