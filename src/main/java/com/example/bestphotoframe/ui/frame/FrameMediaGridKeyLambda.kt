/*
 * Turns a per-item key function into an index-based one by looking each index up in items.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

internal class FrameMediaGridKeyLambda(
    private val key: (InboxMediaItem) -> Any,
    private val items: List<InboxMediaItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
