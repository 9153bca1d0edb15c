package com.example.bestphotoframe.ui.frame

/**
 * Chooses which statuses the management list shows: visible or hidden.
 */
enum class FramePhotoManagementFilter {
    ALL,
    HIDDEN,
}
