/*
 * Whether a MediaAsset is a still image or a video.
 */
package com.example.bestphotoframe.foundation.media

enum class MediaKind {
    IMAGE,
    VIDEO,
}
