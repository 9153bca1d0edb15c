package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A six-character code shows as two groups of three, e.g. "123456" becomes "123 456". Any other
 * length, including empty, is returned unchanged.
 */
private fun formatGalleryPairingSas(code: String): String =
    if (code.length == 6) "${code.substring(0, 3)} ${code.substring(3, 6)}" else code

@Composable
private fun GalleryMessage(text: String, loading: Boolean) {
    Column(
        Modifier.fillMaxWidth().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        if (loading) CircularProgressIndicator()
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Negative timestamps are clamped to the epoch. A new formatter per call avoids sharing a
 * SimpleDateFormat, which is not thread-safe. The device's default time zone applies.
 */
private fun frameGalleryDate(timestamp: Long): String =
    SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(Date(timestamp.coerceAtLeast(0L)))

/**
 * Filter drawer shown in its own dialog window, aligned to the end and kept
 * inside the safe drawing area. Tapping the empty side dismisses it.
 */
@Composable
private fun FrameGalleryFilterDrawer(
    filter: FrameGalleryFilter,
    onStatusChanged: (FrameGalleryFilter) -> Unit,
    mediaFilter: FrameGalleryMediaFilter,
    onMediaChanged: (FrameGalleryMediaFilter) -> Unit,
    albums: List<RemoteFrameAlbum>,
    selectedAlbumId: String,
    onAlbumChanged: (String) -> Unit,
    newestFirst: Boolean,
    onSortChanged: (Boolean) -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Row(
            Modifier
                .fillMaxSize()
                .safeDrawingPadding(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Weighted children are measured after the rest, so this spacer takes whatever width
            // the 86% drawer leaves, about 14%, and tapping it dismisses.
            Spacer(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(onClick = onDismiss)
            )
            Surface(
                modifier = Modifier.fillMaxWidth(0.86f).fillMaxHeight(),
                shadowElevation = 8.dp
            ) {
                FrameGalleryFilterDrawerContent(
                    filter = filter,
                    onStatusChanged = onStatusChanged,
                    mediaFilter = mediaFilter,
                    onMediaChanged = onMediaChanged,
                    selectedAlbumId = selectedAlbumId,
                    onAlbumChanged = onAlbumChanged,
                    albums = albums,
                    newestFirst = newestFirst,
                    onSortChanged = onSortChanged,
                    onDismiss = onDismiss
                )
            }
        }
    }
}
