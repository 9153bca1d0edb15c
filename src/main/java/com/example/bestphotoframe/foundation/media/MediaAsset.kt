/*
 * One family media item, linked from its stored files by mediaId; it defaults to ACTIVE with null
 * capture and trash times.
 */
package com.example.bestphotoframe.foundation.media

data class MediaAsset(
    val mediaId: String,
    val familyId: String,
    val mediaKind: MediaKind,
    val sourceMemberId: String?,
    val sourceDeviceId: String?,
    val uploadedByMemberId: String?,
    val state: MediaAssetState = MediaAssetState.ACTIVE,
    val capturedAtEpochMillis: Long? = null,
    val createdAtEpochMillis: Long,
    val trashedAtEpochMillis: Long? = null,
)
