package com.example.bestphotoframe.ui.frame

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

private fun createVideoView(
    item: InboxMediaItem,
    videoViewState: MutableState<VideoView?>,
    preparedState: MutableState<Boolean>,
    aspectState: MutableFloatState,
    playingState: MutableState<Boolean>,
    onCompletion: () -> Unit,
    errorState: MutableState<Boolean>,
    context: Context
): VideoView {
    return VideoView(context).apply {
        setVideoViewState(videoViewState, this)
        setOnPreparedListener { player ->
            setPreparedFlag(preparedState, true)
            // Zero dimensions are skipped to avoid dividing by zero; for example, 1920x1080 gives
            // about 1.78.
            if (player.videoWidth > 0 && player.videoHeight > 0) {
                setAspectRatio(aspectState, player.videoWidth.toFloat() / player.videoHeight)
            }
            // Looping stays off so completion fires and onCompletion can advance.
            player.isLooping = false
            // Whether to play is decided at prepare time from the current request, not from its
            // value at creation.
            if (isPlayingRequested(playingState)) {
                setKeepScreenOn(true)
                start()
            } else {
                setKeepScreenOn(false)
                pause()
            }
        }
        setOnCompletionListener {
            setKeepScreenOn(false)
            onCompletion()
        }
        setOnErrorListener { _, what, extra ->
            setKeepScreenOn(false)
            setFailedFlag(errorState, true)
            Log.w(
                "BPFVideoPlayer",
                "video playback failed: mediaId=${item.mediaId}, mime=${item.mimeType}, what=$what, extra=$extra"
            )
            // Returning true marks the error as handled, so the completion listener is not also
            // invoked and onCompletion does not run after a failure.
            true
        }
        // The URI is set last so every listener is attached before preparation starts.
        setVideoURI(Uri.parse(item.mediaUri))
    }
}

@Composable
private fun frameStatusLabel(s: String): String =
    if (FrameMediaStatus.isHidden(s)) stringResource(R.string.bpf_c5e3_status_hidden) else stringResource(R.string.bpf_c5e3_status_visible)

internal fun setTextState(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setDraftState(state: MutableState<String>, s: String) {
    state.value = s
}
private fun currentCount(state: State<Int>): Int = state.value
private fun setPreviewBitmap(state: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    state.value = bitmap
}
private fun setAspectRatio(state: MutableFloatState, f: Float) {
    state.floatValue = f
}
private fun setVideoViewState(state: MutableState<VideoView?>, view: VideoView?) {
    state.value = view
}
