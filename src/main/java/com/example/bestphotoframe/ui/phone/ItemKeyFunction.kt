/*
 * Turns an item-based key lambda into an index-based one by reading items[index].
 */
package com.example.bestphotoframe.ui.phone

private class ItemKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    // 按下标取出条目后交给 key 函数。
    override fun invoke(index: Int): Any = key(items[index])
}
