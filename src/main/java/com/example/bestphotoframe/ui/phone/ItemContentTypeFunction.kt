/*
 * Turns an item-based contentType lambda into an index-based one by reading items[index].
 */
package com.example.bestphotoframe.ui.phone

private class ItemContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    // 按下标取出条目后交给 contentType 函数。
    override fun invoke(index: Int): Any? = contentType(items[index])
}
