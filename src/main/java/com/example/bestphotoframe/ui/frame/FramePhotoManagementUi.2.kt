package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun FramePhotoManagementBatchBar(
    state: FramePhotoManagementState,
    selectionItems: List<InboxMediaItem>,
    reviewManager: FrameReviewManager,
) {
    // Returning before the remembered state means leaving selection mode discards the in-flight,
    // failure and dialog flags, so they start cleared the next time it opens.
    if (!state.selectionMode) return
    // This scope is cancelled when the bar leaves composition, which includes a job still running
    // when selection mode ends.
    val scope = rememberCoroutineScope()
    var inFlight by remember { mutableStateOf(false) }
    var batchFailed by remember { mutableStateOf(false) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Follows the order of selectionItems, and keeps only ids whose flag is exactly true, so
    // selected ids missing from selectionItems are skipped.
    val selectedIds = selectionItems
        .map { it.mediaId }
        .filter { state.selectedIds[it] == true }

    // Runs one batch action on the selected ids; ignored while another batch is still running.
    fun submitBatch(action: FramePhotoManagementBatchAction) {
        if (inFlight || selectedIds.isEmpty()) return
        // Copies the ids at tap time, so later recompositions cannot change what the job acts on.
        val targets = selectedIds.toList()
        // Set before launching, so a second tap in the same frame hits the guard above.
        inFlight = true
        batchFailed = false
        scope.launch {
            val succeeded = withContext(Dispatchers.IO) {
                reviewManager.applyBatchAction(targets, action)
            }
            batchFailed = !succeeded
            // On failure the selection stays, so the same items can be submitted again.
            if (succeeded) {
                state.clearSelection()
            }
            inFlight = false
        }
    }

    // While a batch runs, the dialog cannot be dismissed and both of its buttons are disabled.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { if (!inFlight) showDeleteConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm = false
                        submitBatch(FramePhotoManagementBatchAction.DELETE)
                    },
                    enabled = !inFlight,
                ) {
                    Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_action))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteConfirm = false },
                    enabled = !inFlight,
                ) {
                    Text(stringResource(R.string.bpf_c5d2_batch_delete_cancel_action))
                }
            },
            title = { Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_title)) },
            text = { Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_body, selectedIds.size)) },
        )
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 4.dp,
        shadowElevation = 10.dp,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = {
                    submitBatch(FramePhotoManagementBatchAction.FAVORITE)
                },
                enabled = state.bulkFavoriteEnabled && !inFlight,
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.bpf_lib_bulk_favorite_action), maxLines = 1) }
            TextButton(
                onClick = {
                    submitBatch(FramePhotoManagementBatchAction.SLIDESHOW_ADD)
                },
                enabled = state.bulkSlideshowEnabled && !inFlight,
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.bpf_lib_bulk_slideshow_action), maxLines = 1) }
            TextButton(
                onClick = { showDeleteConfirm = true },
                enabled = state.bulkDeleteEnabled && !inFlight,
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.bpf_lib_bulk_delete_action), maxLines = 1) }
            TextButton(
                onClick = {
                    val next = !(inFlight || batchFailed)
                    inFlight = next
                    batchFailed = false
                },
                modifier = Modifier.weight(1f),
            ) {
                // A running batch takes priority over a failure, so a failure shows only once
                // nothing is in flight.
                Text(
                    when {
                        inFlight -> stringResource(R.string.bpf_lib_bulk_retry_running)
                        batchFailed -> stringResource(R.string.bpf_lib_bulk_retry_needed)
                        else -> stringResource(R.string.bpf_lib_bulk_transfer_receive_action)
                    },
                    maxLines = 1,
                )
            }
        }
    }
}
