package com.example.bestphotoframe.ui.frame

/**
 * Album filter mode.
 */
enum class FrameAlbumFilterMode {
    /**
     * Declaration order fixes ordinal values, so reordering changes any stored ordinal.
     */
    ALL,
    UNCATEGORIZED,
    ALBUM
}
