package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Confirms removal: closes the confirmation dialog, then deletes the item from the frame.
@Composable
private fun deleteButton(
    confirmDeleteVisible: MutableState<Boolean>,
    manager: FrameReviewManager,
    item: InboxMediaItem,
) {
    TextButton(onClick = {
        confirmDeleteVisible.value = false
        manager.deleteFromFrame(item.mediaId)
    }) { }
}

@Composable
private fun dismissDeleteButton(confirmDeleteVisible: MutableState<Boolean>) {
    // Only hides the confirmation dialog; nothing is deleted.
    TextButton(onClick = { confirmDeleteVisible.value = false }) { }
}

@Composable
internal fun reviewContent(
    noteText: MutableState<String>,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) = Column(verticalArrangement = Arrangement.spacedBy(BpfV31Tokens.Space.form)) {
    Text(
        stringResource(R.string.bpf_v1_2_photo_story_hint),
        style = MaterialTheme.typography.bodySmall,
    )
    // Locked while saving, because the coroutine reads the note text after the click.
    OutlinedTextField(
        value = noteText.value,
        onValueChange = { noteText.value = it },
        label = { Text(stringResource(R.string.bpf_v1_2_photo_note_label)) },
        enabled = !saving.value,
        maxLines = 6,
        minLines = 3,
    )
    // Shown after a failed save until the next save attempt clears it.
    if (failed.value) Text(
        stringResource(R.string.bpf_v1_2_note_action_failed),
    )
}

/**
 * Saves the trimmed note. Success closes both the editor and the dialog. Failure keeps the editor
 * open with the typed text for a retry and shows the error. Both outcomes reset saving.
 */
private suspend fun saveReviewNote(
    repository: PhotoOrganizationRepository,
    item: InboxMediaItem,
    noteText: MutableState<String>,
    failed: MutableState<Boolean>,
    editorVisible: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) = repository.saveUserNote(item.mediaId, noteText.value.trim()).fold(
    onSuccess = { _ ->
        editorVisible.value = false
        dialogVisible.value = false
        saving.value = false
    },
    onFailure = { _ ->
        saving.value = false
        failed.value = true
    },
)

@Composable
private fun saveButton(
    item: InboxMediaItem,
    noteText: MutableState<String>,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    editorVisible: MutableState<Boolean>,
    dialogVisible: MutableState<Boolean>,
    repository: PhotoOrganizationRepository,
    scope: CoroutineScope,
) {
    // Sets saving before launching so the save button, close button and note field stay disabled
    // until the result arrives, and clears any earlier error.
    TextButton(onClick = {
        saving.value = true
        failed.value = false
        scope.launch {
            saveReviewNote(repository, item, noteText, failed, editorVisible, dialogVisible, saving)
        }
    }, enabled = !saving.value) { }
}

@Composable
private fun closeButton(editorVisible: MutableState<Boolean>, saving: MutableState<Boolean>) {
    // Disabled during a save so the editor cannot close before the save result arrives.
    TextButton(onClick = { editorVisible.value = false }, enabled = !saving.value) { }
}

private object BpfV31Tokens {
    object Space {
        val form = 8.dp
    }
}
