package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

private fun setRemoteFramePhotoCardState(
    state: MutableState<String>,
    value: String
) {
    state.value = value
}

/**
 * Passing null clears the preview; composables reading this state recompose.
 */
private fun setFrameGalleryPreviewBitmap(state: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    state.value = bitmap
}
