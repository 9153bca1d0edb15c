/*
 * Reports counts for each kind of item from restoring one storage ID, including media counted as
 * missing.
 */
package com.example.bestphotoframe.foundation.storage

data class FrameStorageRestoreResult(
    val storageId: String,
    val restoredMediaCount: Int,
    val missingMediaCount: Int,
    val restoredOriginCount: Int,
    val restoredAlbumCount: Int,
    val restoredMetadataCount: Int,
    val restoredMembershipCount: Int
)
