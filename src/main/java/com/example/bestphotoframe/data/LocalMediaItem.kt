/*
 * Immutable description of one image or video row read from the device's media store.
 */
package com.example.bestphotoframe.data

import android.net.Uri

data class LocalMediaItem(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val dateAddedSeconds: Long,
    val isVideo: Boolean
)
