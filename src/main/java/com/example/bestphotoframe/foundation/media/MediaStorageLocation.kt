/*
 * Places a MediaFile can live; MediaDeletePolicy never returns PHONE.
 */
package com.example.bestphotoframe.foundation.media

enum class MediaStorageLocation {
    PHONE,
    FRAME,
    CLOUD,
}
