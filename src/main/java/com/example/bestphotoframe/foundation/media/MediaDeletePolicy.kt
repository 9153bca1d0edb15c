package com.example.bestphotoframe.foundation.media

object MediaDeletePolicy {
    /**
     * Exhaustive when; FAMILY_MEDIA_ASSET yields an empty set, not every location.
     */
    fun affectedLocations(target: MediaDeleteTarget): Set<MediaStorageLocation> = when (target) {
        MediaDeleteTarget.FRAME_LOCAL_COPY -> setOf(MediaStorageLocation.FRAME)
        MediaDeleteTarget.CLOUD_BACKUP_COPY -> setOf(MediaStorageLocation.CLOUD)
        MediaDeleteTarget.FAMILY_MEDIA_ASSET -> emptySet()
    }
}
