package com.example.bestphotoframe.ui.frame

import android.content.Context
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

@Composable
fun FrameVideoPlayerDialog(
    item: InboxMediaItem,
    onClose: () -> Unit,
) {
    // All state is keyed on item.id, so opening the dialog for another item starts from
    // unprepared, hidden and 16:9 again.
    val isPrepared = remember(item.id) { mutableStateOf(false) }
    val isReady = remember(item.id) { mutableStateOf(false) }
    val isUnsupported = remember(item.id) { mutableStateOf(false) }
    // This holds until the prepared callback reports the real size.
    val aspectRatio = remember(item.id) { mutableFloatStateOf(16f / 9f) }
    val isPlaying = remember(item.id) { mutableStateOf(false) }

    // Without the platform default width, the dialog can fill the whole screen.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            FrameManagementPreview(
                item,
                720,
                Modifier.fillMaxSize(),
            )
            // The scrim dims the preview so the white text and controls stay readable.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.66f)),
            )

            if (!isUnsupported.value) {
                // AndroidView runs the factory once when it creates the view, so later changes to
                // these keys do not rebuild the player.
                val factory = remember(isPrepared, isReady, aspectRatio, isPlaying, onClose, isUnsupported, item) {
                    { context: Context ->
                        VideoView(context).apply {
                            // Listeners are attached before setVideoURI so the prepared and error
                            // callbacks are not missed once preparation starts.
                            setOnPreparedListener { player ->
                                isPrepared.value = true
                                // Dimensions can be reported as 0 when unknown, so the ratio is
                                // only updated when both are positive, which avoids a zero or NaN
                                // aspect ratio. A 1920x1080 video gives 1920 / 1080 ≈ 1.78.
                                player.videoWidth.takeIf { it > 0 && player.videoHeight > 0 }?.let {
                                    aspectRatio.floatValue = it.toFloat() / player.videoHeight.toFloat()
                                }
                                isPlaying.value = true
                                start()
                                isReady.value = true
                            }
                            // When playback finishes, the dialog closes itself.
                            setOnCompletionListener {
                                isPlaying.value = false
                                isReady.value = true
                                onClose()
                            }
                            setOnErrorListener { _, _, _ ->
                                isPrepared.value = false
                                isReady.value = false
                                // Returning false leaves the error unhandled for VideoView.
                                // Setting isUnsupported drops the player from composition and
                                // shows the message in its place.
                                false.also { isUnsupported.value = true }
                            }
                            setVideoURI(SavedMediaUriLoader.playableUri(context, item))
                            isPlaying.value = false
                        }
                    }
                }
                // Hidden until the video is ready so the preview behind stays visible
                val modifier = Modifier
                    .fillMaxWidth(0.94f)
                    .aspectRatio(aspectRatio.floatValue)
                    .graphicsLayer {
                        // The alpha is read inside the layer block, so it changes on redraw while
                        // the view stays laid out and keeps preparing.
                        alpha = if (isReady.value) 1f else 0f
                    }
                AndroidView(factory = factory, modifier = modifier)
                if (!isReady.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                    )
                }
            } else {
                Column(
                    modifier = Modifier.padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.bpf_v1_5e3_video_saved_title),
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = stringResource(R.string.bpf_v1_5e3_video_unsupported_body),
                        color = Color.White.copy(alpha = 0.82f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }

            // The button appears only after the first prepare, and never for an unsupported file.
            if (!isUnsupported.value && isReady.value) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                    color = Color.Black.copy(alpha = 0.52f),
                ) {
                    // This flips isPlaying, and the label below follows that value.
                    TextButton(
                        onClick = {
                            val nextPlaying = !isPlaying.value
                            isPlaying.value = nextPlaying
                        },
                    ) {
                        Text(
                            text = stringResource(
                                if (isPlaying.value) R.string.bpf_frame_pause else R.string.bpf_frame_play,
                            ),
                            color = Color.White,
                        )
                    }
                }
            }
            TextButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(18.dp),
            ) {
                Text(stringResource(R.string.bpf_v1_1_6_close), color = Color.White)
            }
            if (!isUnsupported.value) {
                Text(
                    text = stringResource(R.string.bpf_v1_5e3_video_controls_hint),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(20.dp),
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
