package com.example.bestphotoframe.ui.frame

import android.net.Uri

/**
 * Data-class equality compares all five fields, not only id.
 */
internal data class SystemPhoto(
    val id: Long,
    val uri: Uri,
    val albumId: String,
    val albumName: String,
    val date: Long
)
