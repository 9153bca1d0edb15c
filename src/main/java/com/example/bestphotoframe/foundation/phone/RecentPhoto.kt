/*
 * Holds one phone media item's location, metadata and kind. Its defaults describe a photo of
 * unknown pixel size.
 */
package com.example.bestphotoframe.foundation.phone

import android.net.Uri

data class RecentPhoto(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val dateAddedEpochSeconds: Long,
    val dateModifiedEpochSeconds: Long,
    val sourceKey: String,
    val mediaKind: PhoneMediaKind = PhoneMediaKind.PHOTO,
    // Pixel dimensions; 0 when unknown.
    val widthPx: Int = 0,
    val heightPx: Int = 0
) {
    /**
     * It is computed from mediaKind, so copy() keeps it consistent.
     */
    val isVideo: Boolean
        get() = mediaKind == PhoneMediaKind.VIDEO
}
