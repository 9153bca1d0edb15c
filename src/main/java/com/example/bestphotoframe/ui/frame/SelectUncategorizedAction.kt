package com.example.bestphotoframe.ui.frame

/**
 * Returns a bound reference, so each call acts on this state instance.
 */
internal fun selectUncategorizedAction(
    state: FrameAlbumManagementState,
): () -> Unit = state::selectUncategorized
