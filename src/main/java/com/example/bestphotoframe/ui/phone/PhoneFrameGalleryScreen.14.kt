package com.example.bestphotoframe.ui.phone

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewAction
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

// Closes the review dialog and flips the photo between "saved only" and "on the frame".
private fun toggleSavedReviewAction(
    photo: RemoteFramePhoto,
    reviewDialogOpen: MutableState<Boolean>,
    scope: CoroutineScope,
    state1: MutableState<Boolean>,
    state2: MutableState<Boolean>,
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    onDone: (RemoteFramePhoto) -> Unit
) {
    setReviewDialogOpen(reviewDialogOpen, false)
    // Uppercasing with Locale.ROOT makes the match case-insensitive and the same on every device
    // locale. Only SAVED_ONLY maps to ADD_TO_FRAME; any other status, even an unknown one, maps to
    // SAVE_ONLY.
    val status = photo.status.uppercase(Locale.ROOT)
    submitReviewAction(
        scope,
        state1,
        state2,
        client,
        frame,
        photo,
        onDone,
        if (status == "SAVED_ONLY") RemoteFrameReviewAction.ADD_TO_FRAME
        else RemoteFrameReviewAction.SAVE_ONLY
    )
}

// Closes the review dialog and opens the note editor prefilled with the photo's note.
private fun openNoteEditorForPhoto(
    photo: RemoteFramePhoto,
    reviewDialogOpen: MutableState<Boolean>,
    noteText: MutableState<String>,
    submitting: MutableState<Boolean>,
    noteEditorOpen: MutableState<Boolean>
) {
    setReviewDialogOpen(reviewDialogOpen, false)
    // A null note opens the editor empty.
    setNoteText(noteText, photo.note ?: "")
    // This resets the flag so a true value left from an earlier submit does not carry into the
    // newly opened editor.
    setSubmitting(submitting, false)
    setNoteEditorOpen(noteEditorOpen, true)
}

@Composable
private fun RemoteFramePhotoCardCloseButton(tracker: MutableState<Boolean>) {
    TextButton(
        onClick = remember(tracker) {
            { setReviewDialogOpen(tracker, false) }
        }
    ) {
        Text("关闭")
    }
}
