/*
 * Returns null for every item, so it fits the nullable contentType parameter of the adapters.
 */
package com.example.bestphotoframe.ui.phone

object PreparedDialogItemsNoKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
