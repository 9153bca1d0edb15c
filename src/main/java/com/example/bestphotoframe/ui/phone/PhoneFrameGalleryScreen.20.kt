package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoPage
import com.example.bestphotoframe.foundation.catalog.RemoteFramePlaybackSource
import com.example.bestphotoframe.foundation.lan.LanDiscoveryState
import com.example.bestphotoframe.foundation.pairing.PairingState

// Full-screen preview: title bar with close action, the decoded image (or a spinner / fallback text) and a hint line.
@Composable
private fun frameGalleryPreviewDialogContent(
    photo: RemoteFramePhoto,
    onDismiss: () -> Unit,
    imageBitmap: MutableState<ImageBitmap?>,
    loading: MutableState<Boolean>,
) {
    // safeDrawingPadding keeps the title and close button clear of system bars and display
    // cutouts.
    Surface(
        modifier = Modifier.fillMaxSize().safeDrawingPadding(),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the title take only the width left beside the close button, and
                // maxLines = 1 keeps long names from pushing the row taller.
                Text(
                    text = photo.displayName,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.bpf_common_close)) }
            }
            // The weight gives the preview box all the height left between the title row and the
            // hint line.
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                // A decoded bitmap always wins: once one is present, the image shows even if the
                // loading flag is still true.
                val bitmap = frameGalleryPreviewDialogBitmap(imageBitmap)
                when {
                    bitmap != null -> {
                        Image(
                            bitmap = bitmap,
                            contentDescription = photo.displayName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }

                    // The spinner only shows while there is no bitmap; with neither a bitmap nor
                    // loading, the fallback text shows instead.
                    frameGalleryPreviewDialogLoading(loading) -> CircularProgressIndicator()
                    else -> Text(stringResource(R.string.bpf_f21b5_preview_unavailable))
                }
            }
            // The hint is chosen by MIME prefix alone, so "video/mp4" gets the video hint, while
            // an empty or unknown type gets the image hint.
            val previewHint = if (photo.mimeType.startsWith("video/")) {
                stringResource(R.string.bpf_f21b5_video_preview)
            } else {
                stringResource(R.string.bpf_f21b5_preview_hint)
            }
            Text(
                text = previewHint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Reading .value inside composition registers a snapshot read, so the calling composable
 * recomposes when the state changes.
 */
private fun readLanDiscoveryState(holder: State<LanDiscoveryState>): LanDiscoveryState = holder.value

private fun readPairingState(holder: State<PairingState>): PairingState = holder.value

/**
 * Writes go through snapshot state, so any composable that reads this state recomposes after the
 * change.
 */
private fun setIntStateValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setFrameGalleryGate(holder: MutableState<FrameGalleryGate>, value: FrameGalleryGate) {
    holder.value = value
}

/**
 * Passing null clears the held value.
 */
private fun setPhotoPage(holder: MutableState<RemoteFramePhotoPage?>, value: RemoteFramePhotoPage?) {
    holder.value = value
}

private fun setAlbumList(holder: MutableState<List<RemoteFrameAlbum>>, value: List<RemoteFrameAlbum>) {
    holder.value = value
}

private fun setPlaybackSource(holder: MutableState<RemoteFramePlaybackSource?>, value: RemoteFramePlaybackSource?) {
    holder.value = value
}

private fun setSearchText(holder: MutableState<String>, value: String) {
    holder.value = value
}

private fun setFilter(holder: MutableState<FrameGalleryFilter>, value: FrameGalleryFilter) {
    holder.value = value
}

private fun setMediaFilter(holder: MutableState<FrameGalleryMediaFilter>, value: FrameGalleryMediaFilter) {
    holder.value = value
}

private fun setSelectedPhoto(holder: MutableState<RemoteFramePhoto?>, value: RemoteFramePhoto?) {
    holder.value = value
}

private fun setManagedAlbum(holder: MutableState<RemoteFrameAlbum?>, value: RemoteFrameAlbum?) {
    holder.value = value
}

private fun setNewAlbumName(holder: MutableState<String>, value: String) {
    holder.value = value
}

private fun setAlbumNameInput(holder: MutableState<String>, value: String) {
    holder.value = value
}

private fun setPendingAlbum(holder: MutableState<RemoteFrameAlbum?>, value: RemoteFrameAlbum?) {
    holder.value = value
}
