package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

// State factory and the toolbar with its filter buttons, refresh and selection controls.
@Composable
fun rememberFramePhotoManagementState(): FramePhotoManagementState {
    // remember keeps this state across recompositions only, not across configuration changes.
    return remember { FramePhotoManagementState() }
}

@Composable
fun FramePhotoManagementToolbar(
    state: FramePhotoManagementState,
    items: List<InboxMediaItem>,
    selectionItems: List<InboxMediaItem>,
    reviewManager: FrameReviewManager
) {
    // Only ids present in selectionItems and mapped to true count, so selections outside the
    // current selection list never add to the shown total.
    val selectedItemIds = selectionItems
        .map { item -> item.mediaId }
        .filter { mediaId -> state.selectedIds[mediaId] == true }
    // Drop selections whose media is no longer in the list.
    LaunchedEffect(items.map { item -> item.mediaId }) {
        // The effect reruns whenever the id list changes, including a change of order alone, since
        // its key is a List. The set just makes the lookups cheap.
        val knownMediaIds = items.map { item -> item.mediaId }.toSet()
        // filterNot builds a new list first, so entries are removed from selectedIds only after
        // its keys have been read, never while iterating them.
        state.selectedIds.keys
            .filterNot { mediaId -> mediaId in knownMediaIds }
            .forEach { mediaId -> state.selectedIds.remove(mediaId) }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Both counts come from the full items list, not selectionItems. Switching the filter
            // clears the selection so it never carries over to the other filter.
            FrameManagementFilterButton(
                text = stringResource(R.string.bpf_c5e3_filter_visible, items.count { FrameMediaStatus.isVisible(it.status) }),
                selected = state.filter == FramePhotoManagementFilter.ALL,
                onClick = {
                    state.filter = FramePhotoManagementFilter.ALL
                    state.clearSelection()
                }
            )
            FrameManagementFilterButton(
                text = stringResource(R.string.bpf_c5e3_filter_hidden, items.count { FrameMediaStatus.isHidden(it.status) }),
                selected = state.filter == FramePhotoManagementFilter.HIDDEN,
                onClick = {
                    state.filter = FramePhotoManagementFilter.HIDDEN
                    state.clearSelection()
                }
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            TextButton(onClick = { reviewManager.refresh() }) { Text(stringResource(R.string.bpf_c5e3_refresh)) }
            // Leaving selection mode clears the selection. Entering it keeps whatever selectedIds
            // already holds.
            TextButton(
                onClick = {
                    state.selectionMode = !state.selectionMode
                    if (!state.selectionMode) {
                        state.clearSelection()
                    }
                }
            ) {
                Text(stringResource(if (state.selectionMode) R.string.bpf_c5d2_cancel_multi_select else R.string.bpf_c5d2_multi_select))
            }
        }

        if (state.selectionMode) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.bpf_c5d2_selected_count, selectedItemIds.size),
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Marks only the current selectionItems and keeps any entries already in
                    // selectedIds.
                    TextButton(onClick = { selectionItems.forEach { item -> state.selectedIds[item.mediaId] = true } }) {
                        Text(stringResource(R.string.bpf_c5e3_select_all))
                    }
                    TextButton(onClick = { state.clearSelection() }) {
                        Text(stringResource(R.string.bpf_c5e3_deselect_all))
                    }
                }
            }
        }
    }
}
