package com.example.bestphotoframe.ui.phone

/**
 * Maps a grid index to the content type of the item there.
 */
private class PhotoGridContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
