/*
 * Supplies a content-type function that returns null for every item, whatever its value.
 */
package com.example.bestphotoframe.ui.frame

internal object ItemsDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
