package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

// Body of the review card: the preview, the status and note texts, and either the
// selection checkbox row or the hide, note and review buttons.
@Composable
private fun ColumnScope.ManagedReviewCardContent(
    item: InboxMediaItem,
    state: FramePhotoManagementState,
    videoDialogOpen: MutableState<Boolean>,
    noteText: MutableState<String>,
    manager: FrameReviewManager,
    noteDraft: MutableState<String>,
    noteEditing: MutableState<Boolean>,
    noteDialogOpen: MutableState<Boolean>,
    reviewSheetOpen: MutableState<Boolean>,
    noteSaving: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Tapping opens the video dialog only for video items outside selection mode, so taps made
        // while selecting never start playback.
        FrameManagementPreview(
            item,
            720,
            Modifier.fillMaxWidth().aspectRatio(4f / 3f)
                .then(if (!state.selectionMode && isVideoMedia(item)) Modifier.clickable { videoDialogOpen.value = true } else Modifier),
            !state.selectionMode && isVideoMedia(item)
        )
        Text(frameStatusLabel(item.status), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(item.displayName, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // Blank notes show no preview line.
        noteText.value
            ?.takeIf { it.isNotBlank() }
            ?.let { Text(stringResource(R.string.bpf_v1_2_photo_note_preview, it), style = MaterialTheme.typography.bodySmall, maxLines = 4) }
        if (state.selectionMode) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val checked = state.selectedIds[item.mediaId] == true
                // Unchecking removes the key instead of storing false, so selectedIds only ever
                // holds selected ids, and a missing key reads as unchecked.
                Checkbox(checked = checked, onCheckedChange = { isChecked ->
                    if (isChecked) state.selectedIds[item.mediaId] = true else state.selectedIds.remove(item.mediaId)
                })
                Text(stringResource(R.string.bpf_c5d2_select_photo))
            }
        } else {
            // Each of the three buttons has weight 1, so they split the row width equally.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Whether this shows or hides depends on the current status, and the label below
                // uses the same check, so the label always names the action a tap will take.
                TextButton(
                    onClick = {
                        if (FrameMediaStatus.isHidden(item.status)) {
                            manager.showPhoto(item.mediaId)
                        } else {
                            manager.hidePhoto(item.mediaId)
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        stringResource(
                            if (FrameMediaStatus.isHidden(item.status)) {
                                R.string.bpf_c5e3_restore_photo
                            } else {
                                R.string.bpf_c5e3_hide_photo
                            }
                        )
                    )
                }
                // Each opening reseeds the draft from the saved note, so edits left unsaved in an
                // earlier opening are dropped. The dialog always opens out of edit mode, and this
                // button stays disabled while a save is running.
                TextButton(
                    onClick = {
                        noteDraft.value = noteText.value.orEmpty()
                        noteEditing.value = false
                        noteDialogOpen.value = true
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !noteSaving.value
                ) {
                    Text(
                        stringResource(
                            if (noteText.value.orEmpty().isBlank()) {
                                R.string.bpf_v1_2_add_photo_note
                            } else {
                                R.string.bpf_v1_2_edit_photo_note
                            }
                        )
                    )
                }
                TextButton(onClick = { reviewSheetOpen.value = true }, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.bpf_c5e3_review_photo))
                }
            }
        }
    }
}
