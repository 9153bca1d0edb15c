/*
 * Creates or updates an album on a frame from the editor's current name and description, then
 * closes the editor on success or flags failure, clearing the saving flag either way.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

internal suspend fun saveRemoteAlbum(
    catalogClient: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    editing: RemoteFrameAlbum?,
    onChanged: () -> Unit,
    albumEditorName: MutableState<String>,
    albumEditorDescription: MutableState<String>,
    showAlbumEditor: MutableState<Boolean>,
    albumEditorFailed: MutableState<Boolean>,
    albumEditorSaving: MutableState<Boolean>,
) {
    catalogClient.upsertAlbum(
        frame = frame,
        albumId = editing?.albumId,
        name = albumEditorName.value,
        description = albumEditorDescription.value,
    )
        .onSuccess {
            showAlbumEditor.value = false
            onChanged()
        }
        .onFailure {
            albumEditorFailed.value = true
        }
    // This runs after either branch, because onSuccess and onFailure return the result unchanged
    // and do not stop execution.
    albumEditorSaving.value = false
}
