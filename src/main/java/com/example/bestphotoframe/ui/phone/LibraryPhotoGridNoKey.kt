package com.example.bestphotoframe.ui.phone

/**
 * Key function that gives every item a null key.
 */
object LibraryPhotoGridNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
