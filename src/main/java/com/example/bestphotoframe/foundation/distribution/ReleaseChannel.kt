/*
 * Release channel recorded in a ClientDescriptor alongside its distribution target.
 */
package com.example.bestphotoframe.foundation.distribution

enum class ReleaseChannel {
    DEBUG,
    CN_STORE,
    GOOGLE_PLAY,
    FRAME_DIRECT
}
