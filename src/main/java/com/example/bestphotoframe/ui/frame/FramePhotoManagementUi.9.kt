package com.example.bestphotoframe.ui.frame

import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

/**
 * An extension check covers items whose MIME type does not start with "video/".
 */
private fun isVideoMedia(item: InboxMediaItem): Boolean {
    return item.mimeType.startsWith("video/", ignoreCase = true) ||
        item.displayName.lowercase().let {
            it.endsWith(".mp4") ||
                it.endsWith(".mov") ||
                it.endsWith(".m4v") ||
                it.endsWith(".3gp") ||
                it.endsWith(".webm") ||
                it.endsWith(".mkv")
        }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FrameVideoPlayerDialog(
    item: InboxMediaItem,
    onDismiss: () -> Unit
) {
    // Keyed on mediaId so that a different item starts with fresh state.
    var controls by remember(item.mediaId) { mutableStateOf(false) }
    var prepared by remember(item.mediaId) { mutableStateOf(false) }
    var playing by remember(item.mediaId) { mutableStateOf(true) }
    var aspect by remember(item.mediaId) { mutableFloatStateOf(16f / 9f) }
    val videoView = remember(item.mediaId) { mutableStateOf<VideoView?>(null) }

    DisposableEffect(item.mediaId) {
        onDispose {
            // Stops playback when the dialog leaves composition or the item changes, and drops the
            // reference so the effect never drives a stopped view.
            videoView.value?.stopPlayback()
            videoView.value = null
        }
    }

    // Keeps the player and the screen-on flag in step with the playing state once the video is prepared.
    LaunchedEffect(playing, prepared, item.mediaId) {
        // The view is null until the AndroidView factory runs; the effect reruns when prepared
        // changes.
        val view = videoView.value ?: return@LaunchedEffect
        if (!prepared) {
            return@LaunchedEffect
        }
        if (playing) {
            view.start()
            view.keepScreenOn = true
        } else {
            view.pause()
            view.keepScreenOn = false
        }
    }

    // Turning off the platform default width lets the dialog fill the screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.surface
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
            ) {
                AndroidView(
                    factory = { context ->
                        VideoView(context).apply {
                            isFocusable = true
                            // The default controls are disabled; the fading top bar replaces them.
                            setMediaController(null)
                            setOnPreparedListener { mediaPlayer ->
                                prepared = true
                                // A zero or unknown size falls back to 16:9; a 1920x1080 video
                                // gives 1920 / 1080 ≈ 1.78.
                                val width = mediaPlayer.videoWidth.takeIf { it > 0 } ?: 16
                                val height = mediaPlayer.videoHeight.takeIf { it > 0 } ?: 9
                                aspect = width.toFloat() / height.toFloat()
                                // The playing flag starts true, so a new item plays as soon as it
                                // is prepared.
                                if (playing) {
                                    start()
                                }
                            }
                            setOnCompletionListener {
                                // Clearing playing at the end also turns keepScreenOn off through
                                // the effect.
                                playing = false
                            }
                            setOnErrorListener { _, _, _ ->
                                playing = false
                                // Returning false leaves the error unhandled, so VideoView still
                                // applies its own error handling.
                                false
                            }
                            setVideoURI(item.contentUri)
                            videoView.value = this
                        }
                    },
                    modifier = Modifier
                        .fillMaxSize()
                )

                // Each gesture on the video toggles the controls overlay.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(item.mediaId) {
                            awaitEachGesture {
                                // Waits until every pointer is lifted, so a tap or a drag flips
                                // the controls exactly once, on release.
                                drag(awaitFirstDown().id) { }
                                controls = !controls
                            }
                        }
                )

                AnimatedVisibility(
                    visible = controls,
                    enter = fadeIn(),
                    exit = fadeOut(),
                    modifier = Modifier.fillMaxSize()
                ) {
                    TopAppBar(
                        title = {},
                        navigationIcon = {
                            IconButton(onClick = onDismiss) {
                                Icon(Icons.Filled.Close, contentDescription = "返回")
                            }
                        }
                    )
                }
            }
        }
    }
}
