/*
 * Animates the offset of a cancelled drag back to 0 over 160 ms, then clears dragSettling so the
 * drag handler accepts new gestures again.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class FrameSlideshowSettleReset(
    private val releaseOffset: Float,
    private val dragOffsetPx: MutableFloatState,
    private val dragSettling: MutableState<Boolean>
) {
    suspend fun run() {
        animate(
            initialValue = releaseOffset,
            targetValue = 0f,
            animationSpec = tween(
                durationMillis = 160
            )
        ) { value, _ ->
            dragOffsetPx.floatValue = value
        }
        // Writing 0 after the animation leaves the offset exactly at rest.
        dragOffsetPx.floatValue = 0f
        dragSettling.value = false
    }
}
