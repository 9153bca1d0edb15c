/*
 * A single shared function object that returns null for any argument.
 */
package com.example.bestphotoframe.ui.frame

internal object FrameMediaGridNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
