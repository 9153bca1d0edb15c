/*
 * Which rendition of an asset a MediaFile stores.
 */
package com.example.bestphotoframe.foundation.media

enum class MediaFileKind {
    ORIGINAL,
    PREVIEW,
    THUMBNAIL,
}
