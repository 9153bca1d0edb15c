package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewAction
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.CoroutineScope

/**
 * Batch actions for the selected photos. The submission state objects are passed to submitBatch
 * whole, not read as values, so the work started in scope can update them.
 */
@Composable
private fun PhoneGalleryBatchBar(
    selectedIds: List<String>,
    selection: Map<String, Boolean>,
    photos: List<RemoteFramePhoto>,
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    scope: CoroutineScope,
    onResult: (Any?) -> Unit,
) {
    // Kept as a MutableState holder so submitBatch can flip it from its coroutine. While true,
    // both buttons are disabled, which blocks a second overlapping batch.
    val isSubmitting = remember { mutableStateOf(false) }
    val hasPartialFailure = remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }

    Surface {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 5.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Button(
                    onClick = {
                        val selectedPhotos = photos.filter { selection[it.mediaId] == true }
                        // Show the selection on the frame only when every selected photo is hidden;
                        // otherwise hide it.
                        val action = if (selectedPhotos.all { it.status.uppercase() == "SAVED_ONLY" }) {
                            // all() is true for an empty list, so if no photo in photos matches
                            // the selection, the action is ADD_TO_FRAME.
                            RemoteFrameReviewAction.ADD_TO_FRAME
                        } else {
                            RemoteFrameReviewAction.SAVE_ONLY
                        }
                        submitBatch(selectedIds, scope, isSubmitting, hasPartialFailure, client, frame, onResult, selection, action)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !isSubmitting.value && selectedIds.isNotEmpty(),
                ) {
                    // Repeats the onClick rule so the label always names the action a tap will
                    // send. Change both together.
                    val selectedPhotos = photos.filter { selection[it.mediaId] == true }
                    val selectedAreSavedOnly = selectedPhotos.all { it.status.uppercase() == "SAVED_ONLY" }
                    Text(
                        stringResource(
                            if (selectedAreSavedOnly) R.string.bpf_f21b5_show_items else R.string.bpf_f21b5_hide_items,
                        ),
                        maxLines = 1,
                    )
                }
                OutlinedButton(
                    onClick = { showDeleteConfirm = true },
                    modifier = Modifier.weight(1f),
                    enabled = !isSubmitting.value,
                ) {
                    Text(stringResource(R.string.bpf_c5d2_delete_originals_confirm_title))
                }
            }
            if (isSubmitting.value) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            }
            // Stays shown until submitBatch clears the flag.
            if (hasPartialFailure.value) {
                Text(
                    stringResource(R.string.bpf_c5d2_batch_partial_failure),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Status is compared case-insensitively. Any status other than SAVED_ONLY, including unknown or
 * empty ones, counts as visible, so VISIBLE and HIDDEN together cover every photo exactly once.
 */
private fun galleryFilterMatches(
    filter: FrameGalleryFilter,
    status: String,
): Boolean = when (filter) {
    FrameGalleryFilter.ALL -> true
    FrameGalleryFilter.VISIBLE -> status.uppercase() != "SAVED_ONLY"
    FrameGalleryFilter.HIDDEN -> status.uppercase() == "SAVED_ONLY"
}
