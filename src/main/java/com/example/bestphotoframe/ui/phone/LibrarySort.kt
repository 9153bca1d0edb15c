package com.example.bestphotoframe.ui.phone

/**
 * Sort axis for the library grid.
 */
internal enum class LibrarySort { NEWEST, OLDEST, LARGEST, SMALLEST }
