package com.example.bestphotoframe.ui.frame

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

class FramePhotoManagementState {
    var filter by mutableStateOf(FramePhotoManagementFilter.ALL)
    var selectionMode by mutableStateOf(false)
    /**
     * Keyed by media id; as snapshot state, adding or removing an id recomposes readers.
     */
    val selectedIds = mutableStateMapOf<String, Boolean>()

    /**
     * Reads filter, so callers in composition re-run when it changes.
     */
    fun filtered(items: List<InboxMediaItem>): List<InboxMediaItem> {
        return items.filter { item ->
            when (filter) {
                FramePhotoManagementFilter.ALL -> FrameMediaStatus.isVisible(item.status)
                FramePhotoManagementFilter.HIDDEN -> FrameMediaStatus.isHidden(item.status)
            }
        }
    }

    fun clearSelection() {
        // Leaves selectionMode as it is.
        selectedIds.clear()
    }
}
