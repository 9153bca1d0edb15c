/*
 * Adapts an item-based key lambda into an index lookup.
 */
package com.example.bestphotoframe.ui.phone

internal class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { key(items[it]) }
