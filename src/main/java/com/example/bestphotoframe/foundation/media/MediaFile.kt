/*
 * One stored rendition of a MediaAsset at a single location, with its own copy and cloud backup
 * state; sha256 may be absent.
 */
package com.example.bestphotoframe.foundation.media

data class MediaFile(
    val mediaFileId: String,
    val mediaId: String,
    val kind: MediaFileKind,
    val location: MediaStorageLocation,
    val relativeKey: String,
    val sizeBytes: Long,
    val sha256: String?,
    val copyState: MediaCopyState,
    val cloudBackupState: CloudBackupState = CloudBackupState.NONE,
    val createdAtEpochMillis: Long,
)
