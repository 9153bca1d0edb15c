package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LibraryPhotoGridSpanAlt<T> (
   private val span: LazyGridItemSpanScope.(T) -> GridItemSpan
, private val items: List<T>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan?> {
   /**
    * Span comes from the item at index; an out-of-range index throws.
    */
   override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
      return span(scope, items[index])
   }
}
