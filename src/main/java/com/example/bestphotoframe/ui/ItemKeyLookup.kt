/*
 * Maps a list index to the key function's result for that item.
 */
package com.example.bestphotoframe.ui

class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the list throws, just as List.get does.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
