/*
 * Lists the pages that the frame management UI can show.
 */
package com.example.bestphotoframe.ui.frame

internal enum class FrameManagePage {
    HOME,
    MEDIA,
    ALBUM_DETAIL
}
