/*
 * Turns horizontal pointer drags into a signed page offset in dragOffsetPx, held within plus or
 * minus one pager width, while dragActive marks a drag in progress. When the finger lifts, a
 * coroutine on pagerScope runs FrameSlideshowSettleCommit, which may change index. When the
 * gesture is cancelled, FrameSlideshowSettleReset runs instead, or the offset snaps straight to
 * rest. dragSettling is raised before either animation starts and is cleared only by those
 * classes. While it is set, new drags neither become active nor move the offset, and a slideshow
 * with one item never moves at all.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

internal class FrameSlideshowDragHandler(
    private val items: List<InboxMediaItem>,
    private val dragSettling: MutableState<Boolean>,
    private val dragActive: MutableState<Boolean>,
    private val effectiveSwipeThresholdPx: Float,
    private val pagerScope: CoroutineScope,
    private val dragOffsetPx: MutableFloatState,
    private val pagerWidthPx: MutableFloatState,
    private val index: MutableIntState,
    private val manualTransitionDirection: MutableIntState,
    private val controlsVisible: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectHorizontalDragGestures(
            onDragStart = {
                if (items.size > 1 && !dragSettling.value) {
                    // onHorizontalDrag checks the same guard itself, so a drag refused here also
                    // moves nothing.
                    dragActive.value = true
                }
            },
            onDragEnd = {
                if (items.size <= 1 || dragSettling.value) {
                    // Nothing was tracked for this gesture, so release only clears the live flag
                    // and the offset, without animating.
                    dragActive.value = false
                    dragOffsetPx.floatValue = 0f
                    return@detectHorizontalDragGestures
                }
                val cappedOffset = dragOffsetPx.floatValue
                val shouldCommit = abs(cappedOffset) >= effectiveSwipeThresholdPx
                // On commit slide a full page in the swipe direction, otherwise settle back to rest.
                val targetOffset = when {
                    // With a 1080 px pager and a 200 px threshold, a release at -250 commits and
                    // targets -1080, while a release at -150 targets 0.
                    shouldCommit && cappedOffset < 0f -> -pagerWidthPx.floatValue
                    shouldCommit -> pagerWidthPx.floatValue
                    else -> 0f
                }
                dragActive.value = false
                dragSettling.value = true
                pagerScope.launch {
                    // dragSettling is already true when this launches, so drags that arrive before
                    // or during the animation are ignored until the settle finishes.
                    FrameSlideshowSettleCommit(
                        releaseOffset = cappedOffset,
                        targetOffset = targetOffset,
                        commit = shouldCommit,
                        items = items,
                        dragOffsetPx = dragOffsetPx,
                        index = index,
                        dragSettling = dragSettling,
                        manualTransitionDirection = manualTransitionDirection,
                        controlsVisible = controlsVisible
                    ).run()
                }
            },
            onDragCancel = {
                if (dragSettling.value) {
                    // A settle is already running; leave its offset and state alone.
                    dragActive.value = false
                    return@detectHorizontalDragGestures
                }
                val cancelledOffset = dragOffsetPx.floatValue
                dragActive.value = false
                if (abs(cancelledOffset) > 0.5f) {
                    // Only offsets beyond half a pixel get an animated return.
                    dragSettling.value = true
                    pagerScope.launch {
                        FrameSlideshowSettleReset(
                            releaseOffset = cancelledOffset,
                            dragOffsetPx = dragOffsetPx,
                            dragSettling = dragSettling
                        ).run()
                    }
                } else {
                    // The offset is negligible, so it snaps to rest without starting an animation.
                    dragOffsetPx.floatValue = 0f
                    dragSettling.value = false
                }
            },
            onHorizontalDrag = { change, dragAmount ->
                if (items.size > 1 && !dragSettling.value) {
                    // Consuming marks the change as handled, so other pointer handlers see that
                    // this drag is taken.
                    change.consume()
                    // With a 1080 px pager, an offset of -1000 followed by a -200 move is held at
                    // -1080, so the drag never passes one page.
                    dragOffsetPx.floatValue =
                        (dragOffsetPx.floatValue + dragAmount).coerceIn(
                            minimumValue = -pagerWidthPx.floatValue,
                            maximumValue = pagerWidthPx.floatValue
                        )
                }
            }
        )
    }
}
