/*
 * Holds a group of recent photos under a grouping key and a display label.
 */
package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.RecentPhoto

private data class PhoneHomeDateGroup(
    val key: String,
    val label: String,
    val photos: List<RecentPhoto>
)
