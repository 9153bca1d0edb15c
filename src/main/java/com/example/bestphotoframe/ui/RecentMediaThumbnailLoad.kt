package com.example.bestphotoframe.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.example.bestphotoframe.data.LocalMediaItem
import com.example.bestphotoframe.data.MediaRepository

/** The grid cell's thumbnail effect: loads the item's thumbnail into the shared map once. */
internal class RecentMediaThumbnailLoad(
    private val thumbs: SnapshotStateMap<Long, ImageBitmap?>,
    private val item: LocalMediaItem,
    private val repository: MediaRepository,
) {
    suspend operator fun invoke() {
        loadThumbnailInto(thumbs, item, repository)
    }
}
