package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewAction
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewResult
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Suppress("FunctionName")
private fun CoroutineScope.remoteFramePhotoCardAlbumAction(
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    photo: RemoteFramePhoto,
    selectedAlbumIds: List<String>,
    onUpdated: (RemoteFrameReviewResult) -> Unit,
    albumFailed: MutableState<Boolean>,
    albumPickerVisible: MutableState<Boolean>,
    albumLoading: MutableState<Boolean>,
) {
    // Loading is raised before the launch so the UI disables at once. The picker closes only on
    // success; on failure it stays open with the error flag set.
    albumLoading.value = true
    albumFailed.value = false
    launch {
        // toSet drops duplicate album ids.
        val updated = client.updateAlbums(
            frame = frame,
            mediaId = photo.mediaId,
            albumIds = selectedAlbumIds.toSet(),
        ).getOrNull()
        if (updated == null) {
            albumFailed.value = true
        } else {
            onUpdated(updated)
            albumPickerVisible.value = false
        }
        albumLoading.value = false
    }
}

// Ignores the request while another review action is still running.
private fun remoteFramePhotoCardSubmitReviewAction(
    scope: CoroutineScope,
    loadingKey: MutableState<Boolean>,
    errorKey: MutableState<Boolean>,
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    photo: RemoteFramePhoto,
    onUpdated: (RemoteFrameReviewResult) -> Unit,
    action: RemoteFrameReviewAction,
) {
    // The flag is set before launching, so a second tap in the same frame already sees it and is
    // ignored.
    if (loadingKey.value) return
    loadingKey.value = true
    errorKey.value = false
    scope.launch {
        client.reviewPhoto(frame, photo.mediaId, action).onSuccess { updated ->
            onUpdated(updated)
        }.onFailure {
            errorKey.value = true
        }
        // Cleared after both success and failure.
        loadingKey.value = false
    }
}

@Composable
private fun RemoteNoteField(
    noteText: MutableState<String>,
    loading: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val currentNote = noteText.value
        // The field is locked while a request runs, so the text shown matches the note being sent.
        val enabled = !loading.value
        OutlinedTextField(
            value = currentNote,
            onValueChange = {
                noteText.value = it
            },
            enabled = enabled,
            label = { Text(stringResource(R.string.bpf_v1_2_remote_note_label)) },
            maxLines = 6,
            minLines = 3,
        )
        if (hasError.value) {
            Text(stringResource(R.string.bpf_v1_2_note_action_failed))
        }
    }
}

@Composable
private fun RetryReviewActionButton(
    loading: MutableState<Boolean>,
    noteError: MutableState<Boolean>,
    scope: CoroutineScope,
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    photo: RemoteFramePhoto,
    noteText: MutableState<String>,
    onUpdated: (RemoteFrameReviewResult) -> Unit,
    noteDialogVisible: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            loading.value = true
            noteError.value = false
            scope.launch {
                // The note is read when the coroutine runs, so it sends the text as it stands at
                // that moment.
                val updated = client.reviewPhoto(
                    frame,
                    photo.mediaId,
                    RemoteFrameReviewAction.UpdateNote(noteText.value),
                ).getOrNull()
                if (updated == null) {
                    noteError.value = true
                } else {
                    onUpdated(updated)
                    // On failure the dialog stays open, so the typed note is kept for another try.
                    noteDialogVisible.value = false
                }
                loading.value = false
            }
        },
        enabled = !loading.value
    ) { Text(stringResource(R.string.bpf_v1_2_action_retry)) }
}

@Composable
private fun CancelReviewActionButton(
    errorState: MutableState<Boolean>,
    loading: MutableState<Boolean>,
) {
    // This only clears the error flag; it does not stop a running request or close the dialog.
    TextButton(
        onClick = {
            errorState.value = false
        },
        enabled = !loading.value
    ) { Text(stringResource(R.string.bpf_v1_2_action_cancel)) }
}
