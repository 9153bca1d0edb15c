package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.F22PhotoPlan

/**
 * Yields null for every plan, so no plan gets its own key.
 */
internal object ItemsDefaultKeyNull : (F22PhotoPlan) -> Any? {
    override fun invoke(item: F22PhotoPlan): Any? = null
}
