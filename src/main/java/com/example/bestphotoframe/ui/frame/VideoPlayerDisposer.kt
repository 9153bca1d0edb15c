package com.example.bestphotoframe.ui.frame

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

internal class VideoPlayerDisposer(
    private val videoViewState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Does nothing if no view was set; clearing keepScreenOn lets the display sleep.
        videoViewState.value?.run {
            keepScreenOn = false
            stopPlayback()
        }
    }
}
