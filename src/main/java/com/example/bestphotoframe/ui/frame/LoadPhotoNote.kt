/*
 * Reads an inbox item's stored note from the repository by its media ID; any exception from the
 * lookup becomes null.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

internal fun loadPhotoNote(
    repository: PhotoOrganizationRepository,
    item: InboxMediaItem,
): String? {
    return runCatching {
        repository.getPhotoMetadata(item.mediaId).note
    }.getOrNull()
}
