package com.example.bestphotoframe.ui.frame

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun FrameManagementFilterButton(
    label: String,
    active: Boolean,
    onClick: () -> Unit
) {
    TextButton(onClick = onClick) {
        // A leading bullet marks the active filter.
        Text(if (active) "• $label" else label)
    }
}

/** 프레임 관리 화면 미디어 미리보기 */
@Composable
fun FrameManagementPreview(
    item: InboxMediaItem,
    targetPx: Int,
    modifier: Modifier,
    showVideoPlayOverlay: Boolean = false
) {
    val context = LocalContext.current
    val key = item.mediaUri
    // Keyed on the URI only, so switching items clears the bitmap and shows the spinner, while a
    // targetPx change keeps the old image until the new one arrives.
    val bitmap = remember(key) { mutableStateOf<ImageBitmap?>(null) }

    // Either key change cancels the running load and starts a new one, so a late result for an old
    // item cannot overwrite the current one.
    LaunchedEffect(key, targetPx) {
        // Decoding runs on the IO pool; the state write happens back in the effect's own context.
        bitmap.value = withContext(Dispatchers.IO) {
            loadPreviewBitmap(context, item, targetPx)
        }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        val frameBitmap = bitmap.value
        if (frameBitmap != null) {
            Image(
                bitmap = frameBitmap,
                contentDescription = item.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        }
        // Drawn only once a bitmap exists, so the play badge never overlaps the spinner.
        if (showVideoPlayOverlay && frameBitmap != null) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(Color.Black.copy(alpha = 0.32f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("▶", color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
