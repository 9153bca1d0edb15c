package com.example.bestphotoframe.ui.phone

/**
 * Media-type filter for the library.
 */
internal enum class LibraryMediaType { ALL, PHOTOS, VIDEOS }
