package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private fun frameGalleryFilterDrawerAlbumClick(
    function: (String) -> Unit,
    album: RemoteFrameAlbum,
) = function(album.albumId)
@Composable
private fun FrameGalleryDrawerChoice(
    title: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(
            text = "${if (selected) "✓" else "  "}  $title",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun FrameGalleryPreviewDialog(
    photo: RemoteFramePhoto,
    frame: DiscoveredFrame,
    client: PhoneFrameCatalogClient,
    onDismiss: () -> Unit,
) {
    // Keyed on frame and photo, so picking another photo or frame starts with no image and loading
    // set, not the previous thumbnail.
    val previewImage = remember(frame.deviceId, photo.mediaId) { mutableStateOf<ImageBitmap?>(null) }
    val previewLoading = remember(frame.deviceId, photo.mediaId) { mutableStateOf(true) }
    // A key change cancels the running request and starts a new one for the current photo.
    LaunchedEffect(frame.deviceId, photo.mediaId) {
        previewLoading.value = true
        // A failed thumbnail request leaves the preview empty.
        previewImage.value = client.getThumbnail(frame, photo.mediaId, 384).getOrNull()?.let { thumbnail ->
            withContext(Dispatchers.Default) { frameGalleryPreviewBitmap(thumbnail) }
        }
        // Cleared on a failed result as well, so the dialog stops loading and shows an empty
        // preview.
        previewLoading.value = false
    }
    // Turning off the platform default width lets the content set the dialog's width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        previewDialogContent(photo, onDismiss, previewImage, previewLoading)
    }
}

private fun previewImageOf(state: MutableState<ImageBitmap?>): ImageBitmap? = state.value

private fun previewLoadingOf(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
