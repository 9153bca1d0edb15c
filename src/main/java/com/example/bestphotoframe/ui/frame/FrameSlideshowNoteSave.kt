/*
 * Saves the slideshow note draft for one photo and then updates the Compose state that the note
 * editor and the slideshow controls read.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Precondition: noteSaving should already be true when this is called, because this function
 * clears it at the end whether the save worked or not.
 */
internal suspend fun frameSlideshowNoteSave(
    repository: PhotoOrganizationRepository,
    item: InboxMediaItem,
    noteDraft: MutableState<String>,
    noteSaveFailed: MutableState<Boolean>,
    currentPhotoDetails: MutableState<FrameSlideshowPhotoDetails?>,
    noteEditorVisible: MutableState<Boolean>,
    controlsVisible: MutableState<Boolean>,
    noteSaving: MutableState<Boolean>
) {
    // Reads the stored metadata and writes it back on the IO dispatcher, changing only the note.
    // An exception inside this block becomes null.
    val updatedMetadata = withContext(Dispatchers.IO) {
        runCatching {
            val existing = repository.getPhotoMetadata(item.mediaId)
            repository.updatePhotoMetadata(
                item.mediaId,
                existing.title,
                noteDraft.value,
                existing.capturedAtEpochMillis,
                existing.locationText,
                existing.favorite
            )
        }.getOrNull()
    }

    // On failure the editor stays open with the draft kept, and only the failure flag is set.
    if (updatedMetadata == null) {
        noteSaveFailed.value = true
    } else {
        val currentDetails = currentPhotoDetails.value
        // If no photo details are loaded, they stay null rather than being rebuilt from the saved
        // metadata.
        currentPhotoDetails.value = currentDetails?.copy(note = updatedMetadata.note)
        noteEditorVisible.value = false
        controlsVisible.value = true
    }

    noteSaving.value = false
}
