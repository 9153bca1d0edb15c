/*
 * Records a failed thumbnail load by setting the photo's media id to true in a shared snapshot map
 * that composables can observe.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto

internal class FailedThumbnailCallback(
    private val failedThumbnails: SnapshotStateMap<String, Boolean>,
    private val photo: RemoteFramePhoto,
) : () -> Unit {
    override fun invoke() {
        failedThumbnails[photo.mediaId] = true
    }
}
