package com.example.bestphotoframe.ui.phone

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewAction
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewResult
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sends [action] for every id in [targets], one after another. The first
 * failure stops the batch and marks it failed; whatever succeeded before it is
 * still reported and dropped from the selection.
 */
private fun submitBatch(
    targets: List<String>,
    scope: CoroutineScope,
    inFlight: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    catalogClient: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    onReviewResults: (List<RemoteFrameReviewResult>) -> Unit,
    selectedIds: MutableMap<String, Boolean>,
    action: RemoteFrameReviewAction,
) {
    // A batch already running or an empty target list sends nothing and leaves both flags as they
    // are.
    if (isBatchInFlight(inFlight) || targets.isEmpty()) return

    // Copy the ids so later selection changes don't affect the running batch.
    val snapshot = targets.toList()
    // The flag is set before the coroutine starts, so a second tap in the same frame returns at
    // the guard above.
    setBatchInFlight(inFlight, true)
    setBatchFailed(failed, false)

    scope.launch {
        val results = mutableListOf<RemoteFrameReviewResult>()
        for (mediaId in snapshot) {
            // A failed Result becomes null here, and ids after the first failure are never sent.
            val result = catalogClient.reviewPhoto(frame, mediaId, action).getOrNull()
            if (result == null) {
                setBatchFailed(failed, true)
                break
            }
            results.add(result)
        }
        if (results.isNotEmpty()) {
            onReviewResults(results)
        }
        // On failure, only the ids that succeeded leave the selection, so the rest stay selected
        // for a retry. For example, if 5 are targeted and the 3rd fails, 2 are removed and 3
        // remain.
        if (!isBatchFailed(failed)) {
            selectedIds.clear()
        } else {
            for (result in results) {
                selectedIds.remove(result.mediaId)
            }
        }
        // Cleared last, so the buttons re-enable only after results are reported and the selection
        // is updated.
        setBatchInFlight(inFlight, false)
    }
}

/**
 * Called with the albums picked for the selected photos. An empty pick does
 * nothing; otherwise the selected photos are sent to those albums.
 */
private fun onAlbumsChosen(
    photos: List<RemoteFramePhoto>,
    scope: CoroutineScope,
    selectedIds: MutableMap<String, Boolean>,
    inFlight: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    selectionPending: MutableState<Boolean>,
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    onReviewResults: (List<RemoteFrameReviewResult>) -> Unit,
    selectedAlbumIds: List<String>,
) {
    if (selectedAlbumIds.isEmpty()) return

    // Only entries marked true count as selected.
    val targets = photos.filter { selectedIds[it.mediaId] == true }
    // The flags are set before launching, so the buttons disable at once.
    setBatchInFlight(inFlight, true)
    setBatchFailed(failed, false)
    setSelectionPending(selectionPending, false)
    scope.launch {
        batchReviewAlbums(targets, selectedAlbumIds, client, frame, onReviewResults, selectedIds, failed, inFlight)
    }
}

@Composable
private fun BatchDeleteConfirmText(targets: List<String>) {
    Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_body, targets.size))
}

@Composable
private fun BatchDeleteConfirmButton(
    targets: List<String>,
    scope: CoroutineScope,
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    onReviewResults: (List<RemoteFrameReviewResult>) -> Unit,
    selectedIds: MutableMap<String, Boolean>,
    inFlight: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    val onConfirm = remember(targets, scope, client, frame, onReviewResults, selectedIds) {
        {
            // The dialog closes before the batch starts.
            setConfirmOpen(confirmOpen, false)
            submitBatch(
                targets, scope, inFlight, failed, client, frame, onReviewResults, selectedIds,
                RemoteFrameReviewAction.DELETE,
            )
        }
    }
    TextButton(onClick = onConfirm, enabled = !isBatchInFlight(inFlight)) {
        Text(stringResource(R.string.bpf_phone_frame_gallery_delete_button))
    }
}

@Composable
private fun BatchDeleteDismissButton(
    inFlight: MutableState<Boolean>,
    confirmOpen: MutableState<Boolean>,
) {
    val onDismiss = remember { { setConfirmOpen(confirmOpen, false) } }
    TextButton(onClick = onDismiss, enabled = !isBatchInFlight(inFlight)) {
        Text(stringResource(R.string.bpf_phone_review_cancel))
    }
}
