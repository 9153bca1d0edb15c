/*
 * Loads a thumbnail sized near targetPx for a library photo through MediaThumbnailCompat and
 * converts it to a Compose ImageBitmap.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal suspend fun loadLibraryThumbnail(context: Context, photo: RecentPhoto, targetPx: Int): ImageBitmap? {
   // Any exception during loading or conversion yields null, the same result as when no bitmap is
   // returned.
   return runCatching { MediaThumbnailCompat.load(context, photo.uri, targetPx)?.asImageBitmap() }.getOrNull()
}
