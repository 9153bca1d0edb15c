/*
 * Ignores the item it is given and returns null for every input.
 */
package com.example.bestphotoframe.ui.phone

internal object LibraryPhotoGridNullKey : Function1<Any?, Nothing?> {
   override fun invoke(item: Any?): Nothing? {
      return null
   }
}
