/*
 * Draws the image area of a recent-media card: a fixed-height box that shows the item's thumbnail
 * cropped to fill it, or a text label when no thumbnail is available. The thumbnail is read from a
 * snapshot state map keyed by item id, so the box recomposes when other code stores a bitmap
 * there. Videos also get a small play badge in the bottom-end corner, over either the thumbnail or
 * the label.
 */
package com.example.bestphotoframe.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.data.LocalMediaItem
import com.example.bestphotoframe.ui.designsystem.BpfSpacing

@Composable
internal fun ColumnScope.RecentMediaCardContent(
    thumbs: SnapshotStateMap<Long, ImageBitmap?>,
    item: LocalMediaItem,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(104.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentAlignment = Alignment.Center,
    ) {
        // A missing key and a stored null both lead to the label branch.
        val thumb = thumbs[item.id]
        if (thumb != null) {
            Image(
                bitmap = thumb,
                contentDescription = item.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The label differs for videos and photos.
            Text(
                text = if (item.isVideo) "视频" else "照片",
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Placed after the thumbnail or label so that the Box draws the badge on top of them.
        if (item.isVideo) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(BpfSpacing.xs),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface.copy(alpha = 0.82f),
            ) {
                Text(
                    text = "▶",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
