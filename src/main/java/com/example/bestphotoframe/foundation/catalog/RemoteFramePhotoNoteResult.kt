/*
 * Pairs a media id with its nullable note and a Long update time.
 */
package com.example.bestphotoframe.foundation.catalog

data class RemoteFramePhotoNoteResult(
    val mediaId: String,
    val note: String?,
    val updatedAtEpochMillis: Long
)
