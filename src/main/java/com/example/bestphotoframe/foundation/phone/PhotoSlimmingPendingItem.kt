/*
 * Pairs a photo's original media record (URI, key, name, size, timestamps) with its staged copy's
 * URI and size.
 */
package com.example.bestphotoframe.foundation.phone

data class PhotoSlimmingPendingItem(
    val originalUri: String,
    val originalSourceKey: String,
    val originalDisplayName: String,
    val originalSizeBytes: Long,
    val originalDateModifiedEpochSeconds: Long,
    val dateTakenMillis: Long,
    val stagedUri: String,
    val stagedSizeBytes: Long
)
