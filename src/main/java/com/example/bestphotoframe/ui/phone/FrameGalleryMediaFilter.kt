package com.example.bestphotoframe.ui.phone

/**
 * Media-type filter for the frame gallery.
 */
internal enum class FrameGalleryMediaFilter {
    /**
     * Same values as LibraryMediaType, but kept as a separate type for the frame gallery.
     */
    ALL,
    PHOTOS,
    VIDEOS,
}
