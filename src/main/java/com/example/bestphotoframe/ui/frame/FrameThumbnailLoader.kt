/*
 * Decodes a thumbnail for an inbox item by parsing its stored media URI string and asking
 * MediaThumbnailCompat for a bitmap sized by targetPx, then wraps the result as a Compose
 * ImageBitmap.
 */
package com.example.bestphotoframe.ui.frame

import android.content.Context
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import java.util.concurrent.CancellationException

// Returns null when the thumbnail can't be decoded; cancellation still propagates.
internal suspend fun loadFrameThumbnail(
    context: Context,
    item: InboxMediaItem,
    targetPx: Int,
): ImageBitmap? {
    return try {
        MediaThumbnailCompat
            .load(context = context, uri = Uri.parse(item.mediaUri), targetPx = targetPx)
            ?.asImageBitmap()
    } catch (error: CancellationException) {
        // Rethrown before the general catch so coroutine cancellation isn't swallowed into a null
        // result.
        throw error
    } catch (error: Exception) {
        null
    }
}
