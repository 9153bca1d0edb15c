/*
 * Adapts a per-item span function to the index-based span callback of a lazy grid, passing the
 * span scope through unchanged and looking each item up in items.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

private class FrameMediaGridSpanLambda(
    private val span: (LazyGridItemSpanScope, InboxMediaItem) -> GridItemSpan,
    private val items: List<InboxMediaItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
