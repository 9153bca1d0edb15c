/*
 * Renders one recent-media grid cell by index. It takes the item, remembers a thumbnail loader for
 * that item and repository, starts the load in an effect keyed on the item's id, and shows a card
 * that reads the shared thumbnail map.
 */
package com.example.bestphotoframe.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

import com.example.bestphotoframe.data.LocalMediaItem
import com.example.bestphotoframe.data.MediaRepository

internal class RecentMediaGridItemContent(
    private val items: List<LocalMediaItem>,
    private val repository: MediaRepository,
    private val thumbs: SnapshotStateMap<Long, ImageBitmap?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        val item = items[i]
        val loadThumbnail =
            remember(item, repository) {
                RecentMediaThumbnailLoad(
                    thumbs = thumbs,
                    item = item,
                    repository = repository,
                )
            }
        // The load restarts when the id or the loader changes, and it is cancelled when the cell
        // leaves composition.
        LaunchedEffect(item.id, loadThumbnail) { loadThumbnail() }
        Card { RecentMediaCardContent(thumbs, item) }
    }
}
