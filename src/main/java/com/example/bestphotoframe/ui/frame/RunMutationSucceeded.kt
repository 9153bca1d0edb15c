package com.example.bestphotoframe.ui.frame

/**
 * True only when block returns normally. Any thrown exception is discarded.
 */
internal fun runMutationSucceeded(
    block: () -> Unit,
): Boolean = runCatching(block).isSuccess
