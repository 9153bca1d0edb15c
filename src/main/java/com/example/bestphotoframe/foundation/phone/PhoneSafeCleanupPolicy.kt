/*
 * Pure selection rules for cleanup: a photo qualifies only when its source key is in the
 * transferred set, a summary counts photos and bytes, and delete requests take at most 2,000
 * photos.
 */
package com.example.bestphotoframe.foundation.phone

object PhoneSafeCleanupPolicy {
    fun isSafeSourceKey(sourceKey: String, transferredKeys: Set<String>): Boolean {
        return sourceKey in transferredKeys
    }

    fun candidates(photos: List<RecentPhoto>, transferredKeys: Set<String>): List<RecentPhoto> {
        return photos.filter { isSafeSourceKey(it.sourceKey, transferredKeys) }
    }

    fun summary(photos: List<RecentPhoto>): PhoneCleanupSummary {
        return PhoneCleanupSummary(photos.size, photos.sumOf { it.sizeBytes })
    }

    fun requestChunk(photos: List<RecentPhoto>): List<RecentPhoto> {
        // For example, 2,500 photos give the first 2,000; a shorter list is returned whole.
        return photos.take(MAX_SYSTEM_DELETE_REQUEST)
    }

    const val MAX_SYSTEM_DELETE_REQUEST = 2_000
}
