package com.example.bestphotoframe.ui.frame

/**
 * Actions applied to a selection of photos at once.
 */
private enum class FramePhotoManagementBatchAction {
    HIDE,
    RESTORE,
    DELETE
}
