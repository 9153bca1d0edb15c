package com.example.bestphotoframe.ui.frame

/**
 * True only when block returns normally. Any thrown exception is discarded.
 */
internal fun launchMutationSucceeded(
    block: () -> Unit,
): Boolean = runCatching(block).isSuccess
