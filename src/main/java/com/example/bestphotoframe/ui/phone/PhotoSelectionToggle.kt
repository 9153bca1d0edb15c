/*
 * Flips one photo's membership in the shared selection list, keyed by its source key; the grid
 * cells read the same list and session state to draw their checkboxes.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.bestphotoframe.foundation.phone.PhoneSyncSession
import com.example.bestphotoframe.foundation.phone.RecentPhoto

// Selection only changes in transfer mode while no sync session is running.
internal fun togglePhotoSelection(
    transferSelectionMode: Boolean,
    selectedKeys: SnapshotStateList<String>,
    photo: RecentPhoto,
    activeSyncSessionState: MutableState<PhoneSyncSession?>
) {
    if (transferSelectionMode && activeSyncSessionState.value == null) {
        // Removing when present and appending only when absent keeps each source key in the list
        // at most once through this path, and the snapshot list triggers recomposition on change.
        if (selectedKeys.contains(photo.sourceKey)) {
            selectedKeys.remove(photo.sourceKey)
        } else {
            selectedKeys += photo.sourceKey
        }
    }
}
