/*
 * A function object that ignores its argument and always returns null.
 */
package com.example.bestphotoframe.ui.phone

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(ignored: Any?): Any? = null
}
