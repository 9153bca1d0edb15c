/*
 * Adapts an item-based content-type lambda into an index lookup.
 */
package com.example.bestphotoframe.ui.phone

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { contentType(items[it]) }
