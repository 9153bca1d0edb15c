/*
 * Loads a thumbnail for a media Uri and converts it into a Compose ImageBitmap.
 */
package com.example.bestphotoframe.ui.frame

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat

internal suspend fun mediaPreviewThumbnail(
    context: Context,
    uri: Uri?,
    targetPx: Int
): ImageBitmap? {
    // Callers must pass a non-null uri, because !! throws otherwise. The result is null when the
    // loader returns no bitmap.
    return MediaThumbnailCompat.load(context, uri!!, targetPx)?.asImageBitmap()
}
