package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import kotlinx.coroutines.CoroutineScope

// Two composables of the batch bar: a text button that resets a flag while no batch is
// running, and the row of batch actions with its progress and partial-failure text.
// Members declared elsewhere in this file and used here:
//   private fun batchFlag(state: MutableState<Boolean>): Boolean
//   private fun failureFlag(state: MutableState<Boolean>): Boolean
//   private fun setBatchFlag(state: MutableState<Boolean>, value: Boolean)
//   private fun submitBatch(list: List<*>, scope: CoroutineScope, submitting: MutableState<Boolean>, partialFailure: MutableState<Boolean>, state: FramePhotoManagementState, manager: FrameReviewManager, action: FramePhotoManagementBatchAction)
@Composable
private fun clearSelectionButton(busy: MutableState<Boolean>, submitting: MutableState<Boolean>) {
    // Tapping sets submitting back to false. The button is disabled while busy is set.
    TextButton(
        onClick = { setBatchFlag(submitting, false) },
        enabled = !batchFlag(busy)
    ) {
        clearSelectionLabel()
    }
}

@Composable
private fun <T> batchBarLayout(
    list: List<T>,
    scope: CoroutineScope,
    manager: FrameReviewManager,
    state: FramePhotoManagementState,
    submitting: MutableState<Boolean>,
    partialFailure: MutableState<Boolean>,
    showConfirm: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight takes up the free width and pushes the buttons to the row's end.
            Text(
                text = stringResource(R.string.bpf_c5d2_selected_count, list.size),
                modifier = Modifier.weight(1f)
            )
            // The action follows the current filter: the HIDDEN view restores, every other view
            // hides. It is disabled while a batch is submitting, so a second tap cannot start an
            // overlapping submit. It is also disabled when the list is empty, so no empty batch is
            // ever sent.
            Button(
                onClick = {
                    val act = if (state.filter == FramePhotoManagementFilter.HIDDEN) {
                        FramePhotoManagementBatchAction.RESTORE
                    } else {
                        FramePhotoManagementBatchAction.HIDE
                    }
                    submitBatch(list, scope, submitting, partialFailure, state, manager, act)
                },
                enabled = !batchFlag(submitting) && list.isNotEmpty()
            ) {
                // The label uses the same HIDDEN check as the action above, and the two must
                // change together or the button will say one thing and do another.
                Text(
                    stringResource(
                        if (state.filter == FramePhotoManagementFilter.HIDDEN) {
                            R.string.bpf_c5e3_batch_restore
                        } else {
                            R.string.bpf_c5e3_batch_hide
                        }
                    )
                )
            }
            // This only raises showConfirm, so its action waits for a confirmation step. It has
            // the same gate as the main button.
            TextButton(
                onClick = { setBatchFlag(showConfirm, true) },
                enabled = !batchFlag(submitting) && list.isNotEmpty()
            ) {
                batchSecondaryLabel()
            }
            if (batchFlag(submitting)) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
        // This shows whenever the flag is set, whether or not a batch is running.
        if (failureFlag(partialFailure)) {
            Text(
                text = stringResource(R.string.bpf_c5d2_batch_partial_failure),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
