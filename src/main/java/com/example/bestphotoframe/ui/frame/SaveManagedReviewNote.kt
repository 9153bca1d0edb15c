package com.example.bestphotoframe.ui.frame

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveManagedReviewNote(
    repository: PhotoOrganizationRepository,
    item: InboxMediaItem,
    noteDraft: MutableState<String>,
    noteSaveFailed: MutableState<Boolean>,
    noteValue: MutableState<String?>,
    showNoteEditor: MutableState<Boolean>,
    noteSaving: MutableState<Boolean>,
) {
    // Repository work runs on IO; the state writes below run back on the caller's dispatcher.
    val metadata = withContext(Dispatchers.IO) {
        updatePhotoNote(
            repository = repository,
            item = item,
            noteDraft = noteDraft,
        )
    }
    // On failure the editor stays open with the draft kept, so saving can be retried.
    if (metadata == null) {
        noteSaveFailed.value = true
    } else {
        // Shows the note as stored, not the draft.
        noteValue.value = metadata.note
        showNoteEditor.value = false
    }
    // Reset on success and failure alike.
    noteSaving.value = false
}
