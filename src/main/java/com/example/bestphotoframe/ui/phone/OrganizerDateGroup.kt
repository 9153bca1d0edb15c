package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.RecentPhoto

/** Photos grouped under one date key, with a display label. */
internal data class OrganizerDateGroup(
    val key: String,
    val label: String,
    val photos: List<RecentPhoto>,
)
