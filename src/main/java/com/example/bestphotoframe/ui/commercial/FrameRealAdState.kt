/*
 * Marks whether an ad is still loading or already being displayed.
 */
package com.example.bestphotoframe.ui.commercial

internal enum class FrameRealAdState {
    LOADING,
    DISPLAYING
}
