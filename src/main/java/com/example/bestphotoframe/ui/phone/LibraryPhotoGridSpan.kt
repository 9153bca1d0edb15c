/*
 * Adapts a per-item span lambda to the index-based form: invoke passes the given
 * LazyGridItemSpanScope as the lambda's receiver, together with items[index].
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LibraryPhotoGridSpan<T> (
   private val span: LazyGridItemSpanScope.(T) -> GridItemSpan
, private val items: List<T>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
   override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
      return span(scope, items[index])
   }
}
