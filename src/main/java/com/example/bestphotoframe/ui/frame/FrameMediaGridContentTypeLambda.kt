/*
 * Turns a per-item content-type function into an index-based one by looking each index up in
 * items.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

internal class FrameMediaGridContentTypeLambda(
    private val contentType: (InboxMediaItem) -> Any?,
    private val items: List<InboxMediaItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
