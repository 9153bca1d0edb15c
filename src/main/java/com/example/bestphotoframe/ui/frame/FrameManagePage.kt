package com.example.bestphotoframe.ui.frame

/**
 * Which frame management page is shown.
 */
private enum class FrameManagePage {
    HOME,
    MEDIA,
    ALBUM_DETAIL
}
