package com.example.bestphotoframe.foundation.phone

/** One scanned photo with its current choice; protected photos are always KEEP. */
data class F22PhotoPlan(
    val photo: RecentPhoto,
    val choice: F22Choice,
    val protected: Boolean,
    val reason: String,
    val previousTransfer: Boolean,
)
