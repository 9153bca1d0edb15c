/*
 * A key function that ignores its item and always returns null.
 */
package com.example.bestphotoframe.ui

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
