/*
 * Turns a per-item key function into a lookup by list index over a fixed item list.
 */
package com.example.bestphotoframe.ui.phone

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
