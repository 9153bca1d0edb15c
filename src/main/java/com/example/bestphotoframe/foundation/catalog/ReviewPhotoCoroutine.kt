package com.example.bestphotoframe.foundation.catalog

import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

internal suspend fun reviewPhotoCoroutine(
    probe: DiscoveredFrame,
    mediaId: String,
    action: RemoteFrameReviewAction,
    client: PhoneFrameCatalogClient
): Result<RemoteFrameReviewResult> {
    // Client exceptions become a failed Result rather than propagating.
    return runCatching {
        when (action) {
            // Only the boolean differs from SAVE_ONLY: false here, true there.
            RemoteFrameReviewAction.ADD_TO_FRAME -> client.setPhotoVisibility(probe, mediaId, false, action)
            RemoteFrameReviewAction.SAVE_ONLY -> client.setPhotoVisibility(probe, mediaId, true, action)
            RemoteFrameReviewAction.DELETE -> client.deletePhoto(probe, mediaId, action)
        }
    }
}
