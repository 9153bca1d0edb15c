/*
 * Enumerates the six states that gate what the frame gallery shows.
 */
package com.example.bestphotoframe.ui.phone

internal enum class FrameGalleryGate {
    DISCOVERING,
    LOADING,
    READY,
    OFFLINE,
    PAIRING_REQUIRED,
    ERROR,
}
