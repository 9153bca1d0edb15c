package com.example.bestphotoframe.foundation.media

object MediaDeletePolicy {
    /**
     * Exhaustive when; FAMILY_MEDIA_ASSET yields the frame and cloud copies, never the phone's.
     */
    fun affectedLocations(target: MediaDeleteTarget): Set<MediaStorageLocation> = when (target) {
        MediaDeleteTarget.FRAME_LOCAL_COPY -> setOf(MediaStorageLocation.FRAME)
        MediaDeleteTarget.CLOUD_BACKUP_COPY -> setOf(MediaStorageLocation.CLOUD)
        MediaDeleteTarget.FAMILY_MEDIA_ASSET -> setOf(MediaStorageLocation.FRAME, MediaStorageLocation.CLOUD)
    }
}
