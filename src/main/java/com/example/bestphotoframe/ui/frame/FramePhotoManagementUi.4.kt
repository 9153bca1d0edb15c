package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

@Composable
fun ManagedReviewGridTile(
    item: InboxMediaItem,
    state: FramePhotoManagementState,
    onOpenDetails: () -> Unit,
) {
    // A missing key and a false value both read as unselected, so deselecting removes the entry
    // and the map only holds selected ids.
    val selected = state.selectedIds[item.mediaId] == true
    Card(
        modifier = Modifier.fillMaxWidth().clickable {
            if (state.selectionMode) {
                // In selection mode a tap anywhere on the card toggles selection the same way the
                // checkbox does, and details never open.
                if (selected) state.selectedIds.remove(item.mediaId) else state.selectedIds[item.mediaId] = true
            } else {
                onOpenDetails()
            }
        },
    ) {
        Column {
            Box {
                FrameManagementPreview(
                    item = item,
                    variant = 420,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    showPlayIcon = !state.selectionMode && isVideoMedia(item),
                )
                if (state.selectionMode) {
                    // The checkbox writes the same map as the card tap, so both controls stay in
                    // step.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { checked ->
                            if (checked) {
                                state.selectedIds[item.mediaId] = true
                            } else {
                                state.selectedIds.remove(item.mediaId)
                            }
                        },
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    item.displayName,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The status label is hidden in selection mode, and the play icon is hidden there
                // too.
                if (!state.selectionMode) {
                    Text(frameStatusLabel(item.status), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
