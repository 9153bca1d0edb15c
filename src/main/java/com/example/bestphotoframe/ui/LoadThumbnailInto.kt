/*
 * Fills a shared thumbnail map at most once per media id, so repeated calls for the same item skip
 * the repository.
 */
package com.example.bestphotoframe.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.example.bestphotoframe.data.LocalMediaItem
import com.example.bestphotoframe.data.MediaRepository

suspend fun loadThumbnailInto(
    thumbs: SnapshotStateMap<Long, ImageBitmap?>,
    item: LocalMediaItem,
    repository: MediaRepository,
) {
    // Uses containsKey rather than a null check because a stored null counts as already loaded.
    if (!thumbs.containsKey(item.id)) {
        thumbs[item.id] = repository.loadThumbnail(item.uri)
    }
}
