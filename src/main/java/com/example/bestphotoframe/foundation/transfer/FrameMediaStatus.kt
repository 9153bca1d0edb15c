/*
 * Sorts item status strings into visible and hidden: only SAVED_ONLY is hidden, so any other
 * value, even an unknown one, counts as visible and accepted.
 */
package com.example.bestphotoframe.foundation.transfer

object FrameMediaStatus {
    const val PENDING_REVIEW = "PENDING_REVIEW"
    const val FRAME_INCLUDED = "FRAME_INCLUDED"
    const val SAVED_ONLY = "SAVED_ONLY"

    fun isVisible(status: String): Boolean = status != SAVED_ONLY
    fun isHidden(status: String): Boolean = status == SAVED_ONLY
    fun isAccepted(status: String): Boolean = isVisible(status)
}
