package com.example.bestphotoframe.ui.frame

import android.media.MediaPlayer
import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class FrameSlideshowVideoDisposable(
    private val videoView: MutableState<VideoView?>,
    private val mediaPlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    /**
     * Releases the screen-on hold and stops playback when the effect is disposed, then drops the
     * player.
     */
    override fun dispose() {
        videoView.value?.apply {
            keepScreenOn = false
            stopPlayback()
        }
        mediaPlayer.value = null
    }
}
