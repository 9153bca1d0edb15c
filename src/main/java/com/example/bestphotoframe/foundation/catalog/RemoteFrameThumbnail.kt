/*
 * Holds a media item's thumbnail bytes with its mime type, width and height.
 */
package com.example.bestphotoframe.foundation.catalog

data class RemoteFrameThumbnail(
    val mediaId: String,
    val mimeType: String,
    val width: Int,
    val height: Int,
    val bytes: ByteArray,
)
