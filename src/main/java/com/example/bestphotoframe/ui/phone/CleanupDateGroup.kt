/*
 * Groups RecentPhoto items under a key and a display label.
 */
package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal data class CleanupDateGroup(
    val key: String,
    val label: String,
    val photos: List<RecentPhoto>,
)
