/*
 * Turns a per-item key function into a lookup by position in a fixed item list.
 */
package com.example.bestphotoframe.ui.frame

internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
