package com.example.bestphotoframe.ui.phone

/**
 * Primary filter axis for the library grid.
 */
internal enum class LibraryFilter { ALL, PHONE_ONLY, FRAME_HAS, SLIMMED, UNSLIMMED }
