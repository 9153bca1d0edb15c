package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.transfer.FrameReviewManager

// Stops at the first target the action can't be applied to and reports failure.
internal fun runBatchAction(
    targets: List<String>,
    action: FramePhotoManagementBatchAction,
    manager: FrameReviewManager,
): Boolean {
    // An empty target list counts as success.
    return runCatching {
        targets.forEach { mediaId ->
            val changed = when (action) {
                FramePhotoManagementBatchAction.HIDE -> manager.hidePhotoNow(mediaId) != null
                FramePhotoManagementBatchAction.RESTORE -> manager.showPhotoNow(mediaId) != null
                FramePhotoManagementBatchAction.DELETE -> manager.deleteFromFrameNow(mediaId)
            }
            // require throws on false and runCatching turns that into failure; later targets go
            // unprocessed while earlier changes stay applied.
            require(changed)
        }
    }.isSuccess
}
