package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22PhotoPlan

internal class ItemsDefaultContentType(
    private val contentType: (F22PhotoPlan) -> Any?,
    private val items: List<F22PhotoPlan>
) : (Int) -> Any? {
    /**
     * Maps a list position to its plan's content type; index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
