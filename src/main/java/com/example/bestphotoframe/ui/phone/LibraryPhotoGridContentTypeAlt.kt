package com.example.bestphotoframe.ui.phone

internal class LibraryPhotoGridContentTypeAlt<T> (
   private val contentType: (T) -> Any?
, private val items: List<T>) : Function1<Int, Any?> {
   /**
    * Looks up the item at index; the index must be within items.
    */
   override fun invoke(index: Int): Any? {
      return contentType(items[index])
   }
}
