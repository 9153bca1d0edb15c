package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoAlbumsResult
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewResult
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

// ── Batch action bar ──────────────────────────────────────────────────────────

// Bottom bar with the batch actions for the selected photos, plus the dialogs it opens.
@Composable
private fun PhoneGalleryBatchBar(
    photos: List<RemoteFramePhoto>,
    selectedMap: Map<String, Boolean>,
    frame: DiscoveredFrame,
    client: PhoneFrameCatalogClient,
    albums: List<RemoteFrameAlbum>,
    onAlbumsChanged: (List<RemoteFramePhotoAlbumsResult>) -> Unit,
    onReviewChanged: (List<RemoteFrameReviewResult>) -> Unit,
) {
    // Work launched in this scope is cancelled when the bar leaves the composition.
    val scope = rememberCoroutineScope()
    // While this is true, back presses and outside taps on every dialog here are ignored, so no
    // dialog can close while a batch request runs.
    val isRunning = remember { mutableStateOf(false) }
    val batchFlag = remember { mutableStateOf(false) }
    val showApproveConfirm = remember { mutableStateOf(false) }
    val showAlbumPicker = remember { mutableStateOf(false) }
    val showRejectConfirm = remember { mutableStateOf(false) }

    // Keeps the order of photos, not of selectedMap. Ids missing from the map or mapped to false
    // are left out, and selected ids with no matching photo never appear. The list is empty when
    // nothing is selected.
    val selectedIds = photos.map { it.mediaId }.filter { selectedMap[it] == true }

    // ── Albums pickers ──────────────────────────────────────────────────────

    if (showAlbumPicker.value) {
        // The picker always opens with no album preselected, whatever albums the selected photos
        // already belong to.
        RemoteAlbumPickerDialog(
            title = stringResource(R.string.bpf_c5e2_batch_add_to_album_title),
            albums = albums,
            initialSelectedNames = emptyList(),
            confirmLabel = stringResource(R.string.bpf_c5e2_add_selected_albums),
            onDismiss = { if (!isRunning.value) showAlbumPicker.value = false },
            onConfirm = { names ->
                PhoneGalleryBatchBarLambda18(photos, scope, selectedMap, isRunning, batchFlag, showAlbumPicker, client, frame, onAlbumsChanged, names)
            },
        )
    }

    if (showApproveConfirm.value) {
        // selectedIds is recomputed on every recomposition, so this dialog always works on the
        // current selection.
        AlertDialog(
            onDismissRequest = { if (!isRunning.value) showApproveConfirm.value = false },
            confirmButton = { PhoneGalleryBatchBarLambda20(selectedIds, scope, client, frame, onReviewChanged, selectedMap, isRunning, showApproveConfirm, batchFlag) },
            dismissButton = { PhoneGalleryBatchBarLambda21(isRunning, showApproveConfirm) },
            title = { Text(stringResource(R.string.bpf_b7c3_removal_approve_title)) },
            text = { PhoneGalleryBatchBarLambda22(selectedIds) },
        )
    }

    if (showRejectConfirm.value) {
        AlertDialog(
            onDismissRequest = { if (!isRunning.value) showRejectConfirm.value = false },
            confirmButton = { PhoneGalleryBatchBarLambda24(showRejectConfirm) },
            title = { Text(stringResource(R.string.bpf_b7c3_removal_reject_title)) },
            text = {
                PhoneGalleryBatchBarLambda25(selectedIds, scope, client, frame, onReviewChanged, selectedMap, albums, isRunning, showRejectConfirm, batchFlag, showAlbumPicker, showApproveConfirm)
            },
        )
    }

    // Surface
    Surface(tonalElevation = 3.dp, shadowElevation = 6.dp, modifier = Modifier.fillMaxWidth().navigationBarsPadding()) {
        PhoneGalleryBatchBarLambda26(selectedIds, photos, selectedMap, scope, client, frame, onReviewChanged, isRunning, batchFlag, showRejectConfirm)
    }
}
