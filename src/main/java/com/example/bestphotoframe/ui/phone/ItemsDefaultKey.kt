package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22PhotoPlan

internal class ItemsDefaultKey(
    private val key: (F22PhotoPlan) -> Any,
    private val items: List<F22PhotoPlan>
) : (Int) -> Any? {
    /**
     * The index must be within items or this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
