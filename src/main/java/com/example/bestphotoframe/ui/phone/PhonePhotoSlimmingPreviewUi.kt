package com.example.bestphotoframe.ui.phone

import android.graphics.Bitmap
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingCandidate
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPendingItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Title of a preview: the original or its compressed copy, with the original's name. */
internal fun stringResourceValue(original: Boolean, displayName: String): String =
    (if (original) "原图" else "压缩后") + " · " + displayName

/** A photo chosen for slimming; tapping it shows the original. */
@Composable
internal fun OriginalCandidateRow(item: PhotoSlimmingCandidate, onClick: () -> Unit) {
    val context = LocalContext.current
    SlimmingPhotoRow(item.uri, item.displayName, Formatter.formatShortFileSize(context, item.sizeBytes), onClick)
}

/** A replaced photo: its compressed copy and the sizes before and after. */
@Composable
internal fun CompletedPhotoRow(item: PhotoSlimmingPendingItem, onClick: () -> Unit) {
    val context = LocalContext.current
    val sizes = Formatter.formatShortFileSize(context, item.originalSizeBytes) + " → " + Formatter.formatShortFileSize(context, item.stagedSizeBytes)
    SlimmingPhotoRow(Uri.parse(item.stagedUri), item.originalDisplayName, sizes, onClick)
}

@Composable
private fun SlimmingPhotoRow(uri: Uri, name: String, detail: String, onClick: () -> Unit) {
    val context = LocalContext.current
    val bitmap by produceState<Bitmap?>(null, uri) { value = withContext(Dispatchers.IO) { MediaThumbnailCompat.load(context, uri, 160) } }
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(56.dp).background(Color(0xFFE0E0E0))) {
            bitmap?.let { Image(it.asImageBitmap(), contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
        }
        Column(Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall)
        }
    }
}
