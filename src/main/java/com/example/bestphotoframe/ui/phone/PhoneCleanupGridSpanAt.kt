/*
 * Adapts a span function that takes a photo into the scope-and-index form a lazy grid's items call
 * accepts. It looks up the photo by index in items, so the index must lie within the list.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal class PhoneCleanupGridSpanAt(
    private val span: (LazyGridItemSpanScope, RecentPhoto) -> GridItemSpan,
    private val items: List<RecentPhoto>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, items[index])
    }

}
