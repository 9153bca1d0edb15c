package com.example.bestphotoframe.foundation.phone

/**
 * Private at top level, so only code in this file can use it.
 */
private data class PhotoSlimmingFinalizeOutcome(
    val result: PhotoSlimmingResult,
    val unresolvedItems: List<PhotoSlimmingPendingItem>,
)
