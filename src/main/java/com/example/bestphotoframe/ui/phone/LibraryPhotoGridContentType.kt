/*
 * Turns a per-item content-type lambda into an index-based one by applying it to items[index].
 */
package com.example.bestphotoframe.ui.phone

internal class LibraryPhotoGridContentType<T> (
   private val contentType: (T) -> Any?
, private val items: List<T>) : Function1<Int, Any?> {
   override fun invoke(index: Int): Any? {
      return contentType(items[index])
   }
}
