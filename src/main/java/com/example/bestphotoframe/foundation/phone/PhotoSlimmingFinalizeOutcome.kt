package com.example.bestphotoframe.foundation.phone

/**
 * Internal: built and read by PhonePhotoSlimmingManager.
 */
internal data class PhotoSlimmingFinalizeOutcome(
    val result: PhotoSlimmingResult,
    val unresolvedItems: List<PhotoSlimmingPendingItem>,
)
