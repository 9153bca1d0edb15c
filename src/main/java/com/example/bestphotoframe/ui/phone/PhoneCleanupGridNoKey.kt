/*
 * A function object that returns null for any item, passed where a content-type function is
 * expected.
 */
package com.example.bestphotoframe.ui.phone

internal object PhoneCleanupGridNoKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? {
        return null
    }
}
