/*
 * Renders one lazy-grid cell for a recent photo: the grid item picks the photo by index and
 * derives its transferred, selected and selection-mode flags from shared state, then the cell
 * draws a thumbnail loaded asynchronously, with an optional badge and checkbox. Both taps and
 * checkbox changes go through togglePhotoSelection, which repeats the same no-active-session
 * guard.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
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
    // The index must be within items; an out-of-range index throws.
    val photo = items[index]
    // While a sync session is active the cell shows as unselected and leaves selection mode, even
    // though selectedKeys keeps its entries.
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

// One square thumbnail; taps toggle the photo only in selection mode.
@Composable
private fun RecentPhotoCell(
    photo: RecentPhoto,
    isTransferred: Boolean,
    isSelected: Boolean,
    selectionMode: Boolean,
    onToggle: () -> Unit
) {
    val context = LocalContext.current
    // produceState starts at null and reruns the load whenever photo.uri changes, so the tile
    // stays blank until the thumbnail arrives, or stays blank if loading returns null.
    val thumbnail by produceState<ImageBitmap?>(null, photo.uri) { value = loadRecentThumb(context, photo) }
    // Clicks are disabled outside selection mode, so tapping a photo then does nothing.
    Box(Modifier.aspectRatio(1f).padding(1.dp).clickable(enabled = selectionMode, onClick = onToggle)) {
        thumbnail?.let { Image(it, photo.displayName, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        if (isTransferred) Text(stringResource(R.string.bpf_v1_8b_badge_frame), Modifier.align(Alignment.BottomStart).padding(4.dp))
        // The checkbox ignores the new checked value and just toggles, so its state always comes
        // from selectedKeys.
        if (selectionMode) Checkbox(isSelected, { onToggle() }, Modifier.align(Alignment.TopEnd))
    }
}
