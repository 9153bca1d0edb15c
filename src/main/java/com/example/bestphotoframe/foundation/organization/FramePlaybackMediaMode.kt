/*
 * The three choices of which media kinds playback includes; the selection store falls back to
 * MIXED.
 */
package com.example.bestphotoframe.foundation.organization

enum class FramePlaybackMediaMode {
    PHOTO_ONLY,
    VIDEO_ONLY,
    MIXED,
}
