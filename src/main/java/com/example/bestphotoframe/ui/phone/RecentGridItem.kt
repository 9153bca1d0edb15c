package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.example.bestphotoframe.foundation.phone.PhoneSyncSession
import com.example.bestphotoframe.foundation.phone.RecentPhoto

@Composable
private fun LazyGridItemScope.RecentGridItem(
    index: Int,
    items: List<RecentPhoto>,
    transferredKeys: Set<String>,
    selectedKeys: SnapshotStateList<String>,
    transferSelectionMode: Boolean,
    activeSyncSessionState: MutableState<PhoneSyncSession?>
) {
    // The index must be within items, or this throws.
    val photo = items[index]
    RecentPhotoCell(
        photo = photo,
        isTransferred = transferredKeys.contains(photo.sourceKey),
        isSelected = activeSyncSessionState.value == null && selectedKeys.contains(photo.sourceKey),
        selectionMode = transferSelectionMode && activeSyncSessionState.value == null,
        onToggle = {
            togglePhotoSelection(transferSelectionMode, selectedKeys, photo, activeSyncSessionState)
        }
    )
}
