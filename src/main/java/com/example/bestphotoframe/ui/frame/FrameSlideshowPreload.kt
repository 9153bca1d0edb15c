/*
 * Starts loading the next slideshow item's media through the thumbnail helper, parsing its stored
 * URI string first.
 */
package com.example.bestphotoframe.ui.frame

import android.content.Context
import android.net.Uri
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

internal class FrameSlideshowPreload(
    private val context: Context,
    private val nextItem: InboxMediaItem
) {
    fun load() {
        val uri = Uri.parse(nextItem.mediaUri)
        MediaThumbnailCompat.load(
            context,
            uri,
            if (isVideoMedia(nextItem)) 720 else 1600
        )
    }
}
