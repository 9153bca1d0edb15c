/*
 * Turns taps on a lazy photo grid into either a selection toggle or a preview request. Each tap is
 * hit-tested against the grid's current visible layout, and the hit item's key is mapped through
 * an id-to-index map into the current photo list. The result is written to the shared selection
 * map or to the preview state. The inputs are States read at tap time, so changes to items or
 * selection mode apply without restarting the gesture detector.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto

internal class GalleryTapHandler(
    private val frameGridState: LazyGridState,
    private val indexState: State<Map<String, Int>>,
    private val currentItems: State<List<RemoteFramePhoto>>,
    private val currentSelectionMode: State<Boolean>,
    private val checkHitSizePx: Float,
    private val selectedIds: SnapshotStateMap<String, Boolean>,
    private val previewPhoto: MutableState<RemoteFramePhoto?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Only visible items are tested, so a tap in a gap between items does nothing.
        detectTapGestures { offset ->
            val hit = frameGridState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                offset.x >= item.offset.x &&
                    offset.x < item.offset.x + item.size.width &&
                    offset.y >= item.offset.y &&
                    offset.y < item.offset.y + item.size.height
            } ?: return@detectTapGestures
            val photoId = hit.key as? String ?: return@detectTapGestures
            // A key missing from the index, or an index past the end of the current list, drops
            // the tap.
            val photo = indexState.value[photoId]?.let(currentItems.value::getOrNull)
                ?: return@detectTapGestures
            // In selection mode, a tap in the item's top-right corner toggles its check mark.
            val tappedCheck = currentSelectionMode.value &&
                offset.x >= hit.offset.x + hit.size.width - checkHitSizePx &&
                offset.y <= hit.offset.y + checkHitSizePx
            if (tappedCheck) {
                // With a check zone of 48 px on an item at x 0 and width 300, a tap needs x ≥ 252
                // to land here.
                if (selectedIds[photoId] == true) {
                    selectedIds.remove(photoId)
                } else {
                    selectedIds[photoId] = true
                }
            } else {
                // Any tap outside selection mode, or outside the check corner, opens the photo.
                previewPhoto.value = photo
            }
        }
    }
}
