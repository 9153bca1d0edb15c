package com.example.bestphotoframe.ui.phone

/** Per-item metadata for a library photo. */
internal data class LibraryPhotoMeta(
    val width: Int = 0,
    val height: Int = 0,
    val dateTakenMillis: Long = 0L,
    val relativePath: String? = null,
)
