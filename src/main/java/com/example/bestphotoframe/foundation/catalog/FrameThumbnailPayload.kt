/*
 * Holds encoded thumbnail bytes together with their pixel width and height.
 */
package com.example.bestphotoframe.foundation.catalog

data class FrameThumbnailPayload(
    val width: Int,
    val height: Int,
    val bytes: ByteArray
)
