/*
 * Turns a per-item key function into an index-based one: the key for index i is key(items[i]).
 */
package com.example.bestphotoframe.ui.phone

class PreparedDialogItemsKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
