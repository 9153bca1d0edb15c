/*
 * Maps an index to a key by applying the per-item key lambda to items[index].
 */
package com.example.bestphotoframe.ui.phone

internal class LibraryPhotoGridKey<T> (
   private val key: (T) -> Any
, private val items: List<T>) : Function1<Int, Any> {
   override fun invoke(index: Int): Any {
      return key(items[index])
   }
}
