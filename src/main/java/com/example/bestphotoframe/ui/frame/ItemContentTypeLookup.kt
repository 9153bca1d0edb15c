/*
 * Wraps a per-item content-type function as a lookup by position in a fixed item list.
 */
package com.example.bestphotoframe.ui.frame

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside the list throws from the list access before the function is called.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
