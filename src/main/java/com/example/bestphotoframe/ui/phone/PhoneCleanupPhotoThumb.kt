/*
 * Loads a photo's thumbnail from its uri through MediaThumbnailCompat, passing the fixed value
 * 320, and converts it to a Compose ImageBitmap. It returns null when no bitmap comes back.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal suspend fun loadPhotoThumb(context: Context, photo: RecentPhoto): ImageBitmap? {
    return MediaThumbnailCompat
        .load(context, photo.uri, 320)
        ?.asImageBitmap()
}
