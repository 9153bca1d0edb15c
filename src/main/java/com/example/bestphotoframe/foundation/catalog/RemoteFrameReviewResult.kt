/*
 * Pairs a media id and review action with a nullable status and a deleted flag.
 */
package com.example.bestphotoframe.foundation.catalog

data class RemoteFrameReviewResult(
    val mediaId: String,
    val action: RemoteFrameReviewAction,
    val status: String?,
    val deleted: Boolean,
)
