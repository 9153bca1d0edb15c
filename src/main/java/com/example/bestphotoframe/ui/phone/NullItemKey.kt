/*
 * Key function that returns null for every item, whatever it is given.
 */
package com.example.bestphotoframe.ui.phone

internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
