/*
 * Photo record whose data-class equality and copy cover every field; albumIds compares by list
 * contents, and sourceKey and storedNow default to null and false.
 */
package com.example.bestphotoframe.foundation.catalog

data class RemoteFramePhoto(
    val mediaId: String,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val receivedAtEpochMillis: Long,
    val status: String,
    val title: String?,
    val note: String?,
    val capturedAtEpochMillis: Long?,
    val locationText: String?,
    val favorite: Boolean,
    val metadataUpdatedAtEpochMillis: Long,
    val albumIds: List<String>,
    val sourceKey: String? = null,
    val storedNow: Boolean = false
)
