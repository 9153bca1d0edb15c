/*
 * Adapts a per-photo content-type function to the index-based lookup that a lazy grid's items call
 * expects.
 */
package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal class PhoneCleanupGridContentTypeAt(
    private val contentType: (RecentPhoto) -> Any?,
    private val items: List<RecentPhoto>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
