/*
 * Renders one lazy grid cell by resolving the index to a media item and drawing a managed review
 * tile bound to the shared management state.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

internal class FrameMediaGridItem(
    private val items: List<InboxMediaItem>,
    private val managementState: FramePhotoManagementState,
    private val onOpenDetails: (InboxMediaItem) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val item = items[index]
        // Keyed on the callback and item so the same click lambda is reused across recompositions.
        val onClick = remember(onOpenDetails, item) { { onOpenDetails(item) } }
        ManagedReviewGridTile(
            item,
            managementState,
            onClick
        )
    }
}
