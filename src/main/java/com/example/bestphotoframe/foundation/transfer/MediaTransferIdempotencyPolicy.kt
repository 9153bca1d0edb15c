/*
 * Treats an existing inbox item as the same completed upload when the device ID and size match
 * exactly and the SHA-256 matches ignoring case.
 */
package com.example.bestphotoframe.foundation.transfer

object MediaTransferIdempotencyPolicy {
    fun isEquivalentCompletedMedia(
        existing: InboxMediaItem,
        sourceDeviceId: String,
        sizeBytes: Long,
        sha256: String,
    ): Boolean {
        return existing.sourceDeviceId == sourceDeviceId &&
            existing.sizeBytes == sizeBytes &&
            existing.sha256.equals(sha256, ignoreCase = true)
    }
}
