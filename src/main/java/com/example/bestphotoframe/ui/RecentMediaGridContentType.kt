/*
 * Turns an item-based content-type function into an index-based one by looking up the item at that
 * position.
 */
package com.example.bestphotoframe.ui

internal class RecentMediaGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
