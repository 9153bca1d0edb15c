/*
 * Turns a long-press drag over a lazy photo grid into a range selection, with auto-scroll near the
 * top and bottom edges. A drag starts on a photo, which becomes the anchor; each later pointer
 * position maps to a photo index, and only the change in the anchor-to-index range is sent to the
 * selection-delta callback. While the pointer sits in an edge zone, a coroutine in dragScope
 * scrolls the grid once per frame and reapplies the range. All drag state lives in locals of
 * invoke and is shared by its nested functions, and finishDrag resets it.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Callbacks come in as State so each call reads the callback's current value rather than the one
 * captured when the handler was built.
 */
internal class LibraryPhotoGridDragHandler(
    private val selectedState: State<Set<String>>,
    private val photos: List<RecentPhoto>,
    private val haptic: HapticFeedback,
    private val dragStartState: State<() -> Unit>,
    private val gridState: LazyGridState,
    private val photoIndexByKey: Map<String, Int>,
    private val selectionDeltaState: State<(addKeys: Set<String>, removeKeys: Set<String>) -> Unit>,
    private val dragEndState: State<() -> Unit>,
    private val edgePx: Float,
    private val maxScrollStepPx: Float,
    private val dragScope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val pointerScope = this
        // An anchor of -1 means no drag is active, and a last-applied index of -1 means no range
        // has been applied yet in this drag.
        var dragAnchorIndex = -1
        var dragLastAppliedIndex = -1
        var dragInitialSelection: Set<String> = emptySet()
        var dragSelecting = true
        var dragLastPointerPosition = Offset.Zero
        var autoScrollSpeedPxPerFrame = 0f
        var autoScrollJob: Job? = null

        // Hit-tests the pointer against the visible items' layout rectangles, which have inclusive
        // left and top edges and exclusive right and bottom edges. It returns null over gaps, for
        // keys that are not Strings, and for keys missing from photoIndexByKey.
        fun findVisiblePhotoIndexAt(position: Offset): Int? {
            val info = gridState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                position.x >= item.offset.x &&
                    position.x < (item.offset.x + item.size.width) &&
                    position.y >= item.offset.y &&
                    position.y < (item.offset.y + item.size.height)
            } ?: return null
            val sourceKey = info.key as? String ?: return null
            return photoIndexByKey[sourceKey]
        }

        fun addSelectionForIndex(
            index: Int,
            add: MutableSet<String>,
            remove: MutableSet<String>,
        ) {
            // Select mode marks the key for adding and deselect mode marks it for removal,
            // whatever its state before the drag.
            val sourceKey = photos[index].sourceKey
            if (dragSelecting) {
                add.add(sourceKey)
            } else {
                remove.add(sourceKey)
            }
        }

        // Reverts an index leaving the range to its state before the drag started.
        fun removeSelectionForIndex(
            index: Int,
            add: MutableSet<String>,
            remove: MutableSet<String>,
        ) {
            val sourceKey = photos[index].sourceKey
            // Keys that were already selected before the drag stay selected when a select-mode
            // range shrinks past them.
            if (dragSelecting) {
                if (!dragInitialSelection.contains(sourceKey)) {
                    remove.add(sourceKey)
                }
            } else {
                if (dragInitialSelection.contains(sourceKey)) {
                    add.add(sourceKey)
                }
            }
        }

        // Applies only the difference between the previous and the new anchor..index range.
        fun applyDragRangeToIndex(index: Int) {
            // With no anchor there is no drag to apply, and a repeated index would give an empty
            // delta.
            if (dragAnchorIndex < 0) return
            if (index == dragLastAppliedIndex) return
            val add = linkedSetOf<String>()
            val remove = linkedSetOf<String>()
            // On the first application the whole range is sent; at drag start it is just the
            // anchor itself.
            if (dragLastAppliedIndex < 0) {
                val first = minOf(dragAnchorIndex, index)
                val last = maxOf(dragAnchorIndex, index)
                for (i in first..last) {
                    addSelectionForIndex(i, add, remove)
                }
            } else {
                val prevFirst = minOf(dragAnchorIndex, dragLastAppliedIndex)
                val prevLast = maxOf(dragAnchorIndex, dragLastAppliedIndex)
                val nextFirst = minOf(dragAnchorIndex, index)
                val nextLast = maxOf(dragAnchorIndex, index)
                // With anchor 5, previous index 8 (range 5..8) and new index 3 (range 3..5),
                // indices 3 and 4 are added on the low side, and indices 6 to 8 are reverted on
                // the high side.
                if (nextFirst < prevFirst) {
                    for (i in nextFirst until prevFirst) {
                        addSelectionForIndex(i, add, remove)
                    }
                } else if (nextFirst > prevFirst) {
                    for (i in prevFirst until nextFirst) {
                        removeSelectionForIndex(i, add, remove)
                    }
                }
                if (nextLast > prevLast) {
                    for (i in (prevLast + 1)..nextLast) {
                        addSelectionForIndex(i, add, remove)
                    }
                } else if (nextLast < prevLast) {
                    for (i in (nextLast + 1)..prevLast) {
                        removeSelectionForIndex(i, add, remove)
                    }
                }
            }
            dragLastAppliedIndex = index
            // The callback runs only when there is something to change.
            if (add.isNotEmpty() || remove.isNotEmpty()) {
                selectionDeltaState.value(add, remove)
            }
        }

        fun stopAutoScroll() {
            // Setting the speed to zero also ends the scroll loop's while condition.
            autoScrollSpeedPxPerFrame = 0f
            autoScrollJob?.cancel()
            autoScrollJob = null
        }

        // Scrolls faster the deeper the pointer is inside the top or bottom edge zone.
        fun updateAutoScroll(pointerScope: PointerInputScope, pos: Offset) {
            dragLastPointerPosition = pos
            val viewportHeight = pointerScope.size.height.toFloat()
            val topEdge = edgePx
            val bottomEdge = (viewportHeight - edgePx)
            autoScrollSpeedPxPerFrame = when {
                pos.y < topEdge -> {
                    // The speed runs from 0.25 up to 1 times maxScrollStepPx as the pointer goes
                    // deeper into the edge zone. For example, with edgePx 100, maxScrollStepPx 40
                    // and y 25, t is 0.75, so the step is -32.5 px per frame.
                    val t = (1f - (pos.y / edgePx).coerceIn(0f, 1f))
                    val speed = (0.25f + 0.75f * t)
                    -maxScrollStepPx * speed
                }
                pos.y > bottomEdge -> {
                    val t = ((pos.y - bottomEdge) / edgePx).coerceIn(0f, 1f)
                    val speed = (0.25f + 0.75f * t)
                    maxScrollStepPx * speed
                }
                else -> 0f
            }
            if (autoScrollSpeedPxPerFrame == 0f) {
                stopAutoScroll()
                return
            }
            val existing = autoScrollJob
            // Only one loop runs at a time, and a running loop picks up the new speed on its next
            // iteration.
            if (existing != null && existing.isActive) return
            autoScrollJob = dragScope.launch {
                while (isActive && autoScrollSpeedPxPerFrame != 0f) {
                    val speed = autoScrollSpeedPxPerFrame
                    withFrameNanos { }
                    gridState.scrollBy(speed)
                    // After scrolling, the content under a still pointer has changed, so the range
                    // is reapplied without any new pointer event.
                    findVisiblePhotoIndexAt(dragLastPointerPosition)?.let { applyDragRangeToIndex(it) }
                }
            }
        }

        // The end callback fires only when a drag really started on a photo, and the state reset
        // lets the next gesture begin clean.
        fun finishDrag() {
            stopAutoScroll()
            if (dragAnchorIndex >= 0) {
                dragEndState.value()
            }
            dragAnchorIndex = -1
            dragLastAppliedIndex = -1
            dragInitialSelection = emptySet()
        }

        // If the long press lands off a photo, onDragStart returns before setting an anchor, so
        // onDrag ignores the whole gesture.
        pointerScope.detectDragGesturesAfterLongPress(
            onDragStart = { offset ->
                stopAutoScroll()
                val startIndex = findVisiblePhotoIndexAt(offset) ?: return@detectDragGesturesAfterLongPress
                dragAnchorIndex = startIndex
                dragLastAppliedIndex = -1
                dragInitialSelection = selectedState.value.toSet()
                dragSelecting = !dragInitialSelection.contains(photos[startIndex].sourceKey)
                dragLastPointerPosition = offset
                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                dragStartState.value()
                applyDragRangeToIndex(startIndex)
            },
            onDragEnd = {
                finishDrag()
            },
            onDragCancel = {
                finishDrag()
            },
            onDrag = { change, _ ->
                if (dragAnchorIndex >= 0) {
                    // The change is consumed only while a drag is active.
                    change.consume()
                    dragLastPointerPosition = change.position
                    val i = findVisiblePhotoIndexAt(dragLastPointerPosition)
                    if (i != null) {
                        applyDragRangeToIndex(i)
                    }
                    // Auto-scroll is updated even when the pointer is over a gap between items,
                    // because the edge zones depend on y alone.
                    updateAutoScroll(pointerScope, dragLastPointerPosition)
                }
            }
        )
    }
}
