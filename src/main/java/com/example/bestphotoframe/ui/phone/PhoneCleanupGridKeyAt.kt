/*
 * Adapts a per-photo key function to the index-based key lookup used by a lazy grid's items call.
 */
package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal class PhoneCleanupGridKeyAt(
    private val key: (RecentPhoto) -> Any,
    private val items: List<RecentPhoto>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
