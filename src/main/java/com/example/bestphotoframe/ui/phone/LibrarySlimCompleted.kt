package com.example.bestphotoframe.ui.phone

/** Result of a completed slim: item count and the bytes released and originally used. */
internal data class LibrarySlimCompleted(
    val deletedCount: Int,
    val releasedBytes: Long,
    val originalSizeBytes: Long,
)
