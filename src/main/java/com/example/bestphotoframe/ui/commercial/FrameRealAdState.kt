package com.example.bestphotoframe.ui.commercial

/**
 * A real ad's two phases: loading comes before displaying.
 */
private enum class FrameRealAdState {
    LOADING,
    DISPLAYING
}
