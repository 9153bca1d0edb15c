/*
 * Saves the Compose draft text as an inbox item's note through the repository, returning the
 * updated metadata, or null if the read or the write throws.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.organization.FramePhotoMetadata
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

// Replaces only the note, keeping the other stored metadata fields.
internal fun updatePhotoNote(
    repository: PhotoOrganizationRepository,
    item: InboxMediaItem,
    noteDraft: MutableState<String>,
): FramePhotoMetadata? {
    return runCatching {
        // Read first because the update call takes the title, capture time, location and favorite
        // flag along with the note.
        val metadata = repository.getPhotoMetadata(item.mediaId)
        repository.updatePhotoMetadata(
            mediaId = item.mediaId,
            title = metadata.title,
            note = noteDraft.value,
            capturedAtEpochMillis = metadata.capturedAtEpochMillis,
            locationText = metadata.locationText,
            favorite = metadata.favorite,
        )
    }.getOrNull()
}
