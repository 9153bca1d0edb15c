package com.example.bestphotoframe.ui.phone

/**
 * Maps a grid index to its item's key. The index must lie within items.
 */
class LibraryPhotoGridItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
