/*
 * Loads a recent photo's thumbnail off the calling thread and converts it to a Compose image.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadRecentThumb(context: Context, photo: RecentPhoto): ImageBitmap? {
    val bitmap = withContext(Dispatchers.IO) {
        // The IO dispatcher keeps the media read off the caller's thread; 320 is passed through
        // unchanged as the loader's third argument.
        MediaThumbnailCompat.load(context, photo.uri, 320)
    }
    // A null bitmap from the loader yields null, which the grid cell shows as an empty tile.
    return bitmap?.asImageBitmap()
}
