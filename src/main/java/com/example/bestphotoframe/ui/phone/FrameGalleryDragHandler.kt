/*
 * Turns a long press followed by a drag over the photo grid into range selection. The long-pressed
 * cell anchors the range, and each drag move maps the pointer to a list index through the visible
 * item layout and the id-to-index map. The items between anchor and pointer are then added to or
 * removed from the shared selectedIds map. Items that leave the range go back to the selection
 * captured at drag start. Holding the pointer near the top or bottom edge starts a per-frame
 * scroll loop in gestureScope, which keeps extending the range until the pointer leaves the edge
 * or the gesture ends.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class FrameGalleryDragHandler(
    private val currentSelected: State<Set<String>>,
    private val currentItems: State<List<RemoteFramePhoto>>,
    private val haptic: HapticFeedback,
    private val frameGridState: LazyGridState,
    private val indexState: State<Map<String, Int>>,
    private val selectionMode: MutableState<Boolean>,
    private val selectedIds: SnapshotStateMap<String, Boolean>,
    private val edgePx: Float,
    private val scrollStepPx: Float,
    private val gestureScope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
            // A startIndex of -1 marks that no drag is anchored on a cell, and every selection
            // step checks it before touching the map.
            var startIndex = -1
            // Chosen once per drag from the anchor's prior state, so a drag that starts on a
            // selected photo deselects the whole range.
            var selectDuringDrag = true
            var dragOriginalSelection = emptySet<String>()
            var dragRange = emptySet<String>()
            var lastPosition = Offset.Zero
            var autoScrollSpeed = 0f
            var autoScrollJob: Job? = null

            fun stopAutoScroll() {
                autoScrollSpeed = 0f
                autoScrollJob?.cancel()
                autoScrollJob = null
            }

            fun selectRange(offset: Offset) {
                if (startIndex < 0) return
                val index = frameGridIndexAt(offset) ?: return
                val items = currentItems.value
                if (items.isEmpty()) return
                // The range works in both directions: anchor 5 with the pointer on 2 gives indices
                // 2..5. Clamping keeps the indices inside the list if it shrank after the anchor
                // was set.
                val range = (min(startIndex, index).coerceAtLeast(0)..max(startIndex, index).coerceAtMost(items.lastIndex))
                    .map { items[it].mediaId }
                    .toSet()
                // An unchanged range means the pointer is still over the same cell, so the map is
                // not rewritten on every small move.
                if (range == dragRange) return
                // Items that leave the dragged range return to their selection state from before the drag
                for (mediaId in dragRange - range) {
                    if (dragOriginalSelection.contains(mediaId)) selectedIds[mediaId] = true else selectedIds.remove(mediaId)
                }
                // Newly covered items all take the drag's single mode, either added or removed.
                for (mediaId in range - dragRange) {
                    if (selectDuringDrag) selectedIds[mediaId] = true else selectedIds.remove(mediaId)
                }
                dragRange = range
            }

            fun updateAutoScroll() {
                autoScrollSpeed = when {
                    // Within edgePx of the top the grid scrolls up by scrollStepPx each frame, and
                    // near the bottom it scrolls down. For example, with edgePx 48 on a
                    // 1000px-tall grid, scrolling starts above y 48 or below y 952.
                    lastPosition.y < edgePx -> -scrollStepPx
                    lastPosition.y > size.height - edgePx -> scrollStepPx
                    else -> 0f
                }
                if (autoScrollSpeed == 0f) {
                    stopAutoScroll()
                    return
                }
                // A running loop reads autoScrollSpeed every frame, so updating the speed is
                // enough; a second loop would double the scroll rate.
                if (autoScrollJob?.isActive == true) return
                autoScrollJob = gestureScope.launch {
                    while (isActive && autoScrollSpeed != 0f) {
                        // Waiting for a frame paces the loop at one step per frame. Reselecting at
                        // the unchanged pointer position then picks up the cell that scrolled
                        // under it.
                        withFrameNanos { }
                        frameGridState.scrollBy(autoScrollSpeed)
                        selectRange(lastPosition)
                    }
                }
            }

            detectDragGesturesAfterLongPress(
                onDragStart = { offset ->
                    stopAutoScroll()
                    startIndex = frameGridIndexAt(offset) ?: -1
                    if (startIndex >= 0) {
                        // This pre-drag snapshot is what items revert to when the range shrinks
                        // back past them.
                        dragOriginalSelection = currentSelected.value
                        selectDuringDrag = !dragOriginalSelection.contains(currentItems.value[startIndex].mediaId)
                        dragRange = emptySet()
                        // Setting selection mode here lets a long press with no movement still
                        // select the anchored photo.
                        selectionMode.value = true
                        lastPosition = offset
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                        selectRange(offset)
                    }
                },
                onDragEnd = {
                    stopAutoScroll()
                    startIndex = -1
                    dragOriginalSelection = emptySet()
                    dragRange = emptySet()
                },
                onDragCancel = {
                    stopAutoScroll()
                    startIndex = -1
                    dragOriginalSelection = emptySet()
                    dragRange = emptySet()
                },
                onDrag = { change, _ ->
                    if (startIndex >= 0) {
                        // Consuming the change keeps other pointer handlers from also acting on
                        // this movement.
                        change.consume()
                        lastPosition = change.position
                        selectRange(lastPosition)
                        updateAutoScroll()
                    }
                },
            )
    }

    /**
     * Hit-tests the offset against the bounds of the visible items, then maps the item's key to
     * its position in the current list. Returns null over gaps, for non-string keys, or for ids
     * missing from indexState.
     */
    private fun frameGridIndexAt(offset: Offset): Int? {
                val visibleItem = frameGridState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                    offset.x >= item.offset.x &&
                        offset.x < item.offset.x + item.size.width &&
                        offset.y >= item.offset.y &&
                        offset.y < item.offset.y + item.size.height
                } ?: return null
                val mediaId = visibleItem.key as? String ?: return null
                return indexState.value[mediaId]
    }
}
