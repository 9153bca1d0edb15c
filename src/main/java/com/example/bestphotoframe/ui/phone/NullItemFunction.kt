package com.example.bestphotoframe.ui.phone

/**
 * Stateless and shared; every item maps to null whatever its value.
 */
private object NullItemFunction : (Any?) -> Nothing? {
    // 网格 items 的默认取值：对任何条目都返回 null。
    override fun invoke(p1: Any?): Nothing? = null
}
