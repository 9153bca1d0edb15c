/*
 * Three review actions, each with a wire string equal to its own name.
 */
package com.example.bestphotoframe.foundation.catalog

enum class RemoteFrameReviewAction(
    val wireValue: String,
) {
    ADD_TO_FRAME("ADD_TO_FRAME"),
    SAVE_ONLY("SAVE_ONLY"),
    DELETE("DELETE"),
}
