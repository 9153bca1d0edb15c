/*
 * Lifecycle of a MediaAsset; new assets default to ACTIVE.
 */
package com.example.bestphotoframe.foundation.media

enum class MediaAssetState {
    ACTIVE,
    TRASHED,
}
