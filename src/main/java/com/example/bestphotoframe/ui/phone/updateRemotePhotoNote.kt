/*
 * Sends the note editor's text as a photo's new note to a frame. On success it hands the returned
 * result to the caller and closes the editor; on failure it flags the error and leaves the editor
 * open.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoNoteResult
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

internal suspend fun updateRemotePhotoNote(
    catalogClient: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    photo: RemoteFramePhoto,
    onPhotoNoteResult: (RemoteFramePhotoNoteResult) -> Unit,
    noteEditorText: MutableState<String>,
    noteEditorFailed: MutableState<Boolean>,
    showPhotoNoteEditor: MutableState<Boolean>,
    photoSheetBusy: MutableState<Boolean>,
) {
    val result = catalogClient.updatePhotoNote(
        frame = frame,
        mediaId = photo.mediaId,
        note = noteEditorText.value,
    ).getOrNull()
    // A failed request yields null here through getOrNull.
    if (result == null) {
        noteEditorFailed.value = true
    } else {
        onPhotoNoteResult(result)
        showPhotoNoteEditor.value = false
    }
    // This is cleared whatever the outcome, so the photo sheet stops being busy after either
    // branch.
    photoSheetBusy.value = false
}
