/*
 * Stores a loaded thumbnail under the photo's media id in a shared snapshot map, replacing any
 * earlier bitmap for that id.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto

internal class ThumbnailCallback(
    private val thumbnails: SnapshotStateMap<String, ImageBitmap>,
    private val photo: RemoteFramePhoto,
) : (ImageBitmap) -> Unit {
    override fun invoke(it: ImageBitmap) { thumbnails[photo.mediaId] = it }
}
