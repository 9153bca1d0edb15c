package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto

// Card that shows one remote frame photo with its thumbnail, status, note, video badge,
// and selection controls.
@Composable
private fun RemoteFramePhotoCard(
    photo: RemoteFramePhoto,
    bitmap: ImageBitmap?,
    thumbnailFailed: Boolean,
    selectionMode: Boolean,
    isSelected: Boolean,
    modifier: Modifier,
) {
    var showActions by remember { mutableStateOf(false) }
    Card(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // A loaded bitmap wins even if thumbnailFailed is also true. The spinner shows only
            // while there is neither a bitmap nor a failure.
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = photo.displayName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else if (thumbnailFailed) {
                Text(
                    stringResource(R.string.bpf_v1_5d5_thumbnail_unavailable),
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            // The status is upper-cased first, so "saved_only" or "Saved_Only" also gets the
            // hidden badge.
            if (photo.status.uppercase() == "SAVED_ONLY") {
                Text(
                    stringResource(R.string.bpf_c5e3_status_hidden),
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.88f))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Null, empty and whitespace-only notes all count as no note.
            if (!photo.note.isNullOrBlank()) {
                Text(
                    stringResource(R.string.bpf_v1_5d5_has_note),
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.88f))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Only MIME types starting with the lowercase "video/" prefix get the badge.
            if (photo.mimeType.startsWith("video/")) {
                Text(
                    stringResource(R.string.bpf_v1_5e1_video_badge),
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.88f))
                        .padding(horizontal = 6.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (!selectionMode) {
                TextButton(
                    onClick = { showActions = true },
                    modifier = Modifier.align(Alignment.TopEnd),
                    contentPadding = PaddingValues(0.dp),
                ) { }
            }
            // The tint is drawn after the image and badges, so it covers them. It comes before the
            // indicator below, so the indicator stays untinted.
            if (isSelected) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.24f)),
                )
            }
            // The indicator also shows for a selected card outside selection mode, so a selection
            // stays visible.
            if (selectionMode || isSelected) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp)
                        .size(26.dp)
                        .background(
                            if (isSelected) MaterialTheme.colorScheme.primary else Color.Black.copy(alpha = 0.5f),
                            CircleShape,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    // The mark is drawn at 17dp inside the 26dp circle, leaving 4.5dp of circle on
                    // each side.
                    Canvas(Modifier.size(17.dp)) {
                        if (isSelected) {
                            drawPath(
                                Path().apply {
                                    // The points are fractions of the canvas. On a 17dp canvas the
                                    // tick runs from about (2.2, 8.2) down to (6.8, 12.8), then up
                                    // to (15.0, 3.2) dp.
                                    moveTo(size.width * 0.13f, size.height * 0.48f)
                                    lineTo(size.width * 0.40f, size.height * 0.75f)
                                    lineTo(size.width * 0.88f, size.height * 0.19f)
                                },
                                Color.White,
                                style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
                            )
                        } else {
                            // The radius 0.36 × 17dp is about 6.1dp. With half the 1.6dp stroke
                            // added it reaches about 6.9dp, inside the 8.5dp half-width.
                            drawCircle(Color.White, radius = size.minDimension * 0.36f, style = Stroke(width = 1.6.dp.toPx()))
                        }
                    }
                }
            }
        }
    }
}
