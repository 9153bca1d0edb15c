/*
 * Animates the drag offset from where the finger was released to the target chosen by the drag
 * handler, then finishes the gesture. On a commit it moves index one step with wraparound, sets
 * manualTransitionDirection and shows the controls. On a settle back it only resets the offset and
 * the flag.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

internal class FrameSlideshowSettleCommit(
    private val releaseOffset: Float,
    private val targetOffset: Float,
    private val commit: Boolean,
    private val items: List<InboxMediaItem>,
    private val dragOffsetPx: MutableFloatState,
    private val index: MutableIntState,
    private val dragSettling: MutableState<Boolean>,
    private val manualTransitionDirection: MutableIntState,
    private val controlsVisible: MutableState<Boolean>
) {
    suspend fun run() {
        // animate suspends until the last frame, so the state updates below run only after the
        // offset has reached its target.
        animate(
            initialValue = releaseOffset,
            targetValue = targetOffset,
            animationSpec = tween(
                durationMillis = if (commit) 180 else 160
            )
        ) { value, _ ->
            dragOffsetPx.floatValue = value
        }
        if (commit) {
            // A leftward swipe advances, a rightward one goes back (both wrap around).
            val previousIndex = if (releaseOffset < 0f) {
                (index.intValue + 1) % items.size
            } else {
                // Example with 5 items: at index 4 a leftward commit gives (4 + 1) % 5 = 0, and at
                // index 0 a rightward commit gives 4. items is never empty here, because the drag
                // handler only settles when there is more than one item.
                if (index.intValue == 0) items.lastIndex else index.intValue - 1
            }
            // The offset returns to 0 in the same pass that changes index, and dragSettling is
            // cleared before it, so new drags are accepted from the next event.
            dragOffsetPx.floatValue = 0f
            dragSettling.value = false
            manualTransitionDirection.intValue = 2
            index.intValue = previousIndex
            controlsVisible.value = true
        } else {
            dragOffsetPx.floatValue = 0f
            dragSettling.value = false
        }
    }
}
