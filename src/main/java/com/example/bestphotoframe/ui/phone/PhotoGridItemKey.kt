package com.example.bestphotoframe.ui.phone

/**
 * Maps a grid index to the caller's key for the item at that index.
 */
private class PhotoGridItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
