package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap

import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoAlbum
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoAlbumsResult
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoNoteResult
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoPage
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewResult
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

import kotlinx.coroutines.sync.Semaphore

/**
 * Renders one grid cell. Thumbnails, failures and selection are all keyed by the photo's mediaId,
 * so two items sharing a mediaId share that state.
 */
private class PhotoGridItemContent(
    private val items: List<RemoteFramePhoto>,
    private val readyFrame: DiscoveredFrame,
    private val catalogClient: PhoneFrameCatalogClient,
    private val thumbnails: SnapshotStateMap<String, ImageBitmap>,
    private val failedThumbnails: SnapshotStateMap<String, Boolean>,
    private val thumbnailSemaphore: Semaphore,
    private val selectedIds: SnapshotStateMap<String, Boolean>,
    private val photoPageState: MutableState<RemoteFramePhotoPage?>,
    private val refreshGenerationState: MutableIntState,
    private val remoteAlbumsState: MutableState<List<RemoteFramePhotoAlbum>>,
    private val selectionModeState: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Throws if index is outside items, so the grid's item count must match this list.
        val photo = items[index]
        val remoteFrame = readyFrame
        val catalogClient = this.catalogClient
        val albums = remoteAlbumsState.value
        val bitmap = thumbnails[photo.mediaId]
        // A missing entry counts as not failed; selection below reads the same way.
        val thumbFailed = failedThumbnails[photo.mediaId] == true
        val refreshGeneration = refreshGenerationState.intValue
        val thumbnailSemaphore = this.thumbnailSemaphore
        val selectionMode = selectionModeState.value
        val isSelected = selectedIds[photo.mediaId] == true
        val markThumbnailLoaded: (ImageBitmap) -> Unit = { image ->
            thumbnails[photo.mediaId] = image
        }
        val markThumbnailFailed: () -> Unit = {
            failedThumbnails[photo.mediaId] = true
        }
        // A membership change bumps refreshGeneration, which every card receives. If no page is
        // loaded, the page stays null but the bump still happens.
        val replacePhotoPageByMediaId: (RemoteFramePhotoAlbumsResult) -> Unit =
            { membershipResult ->
                photoPageState.value = photoPageState.value?.applyAlbumMembershipResult(membershipResult)
                refreshGenerationState.intValue += 1
            }
        // A note result only replaces the page and does not bump refreshGeneration.
        val replacePhotoPageByNoteResult: (RemoteFramePhotoNoteResult) -> Unit =
            { noteResult ->
                photoPageState.value = photoPageState.value?.applyPhotoNoteResult(noteResult)
            }
        // A reviewed photo drops out of the selection and bumps refreshGeneration, as membership
        // changes do.
        val replacePhotoPageByMediaIdAndFavorite: (
            RemoteFrameReviewResult,
        ) -> Unit = { reviewResult ->
            photoPageState.value = photoPageState.value?.applyReviewResult(reviewResult)
            selectedIds.remove(reviewResult.mediaId)
            refreshGenerationState.intValue += 1
        }
        RemoteFramePhotoCard(
            photo = photo,
            readyFrame = remoteFrame,
            catalogClient = catalogClient,
            remoteAlbums = albums,
            thumbnail = bitmap,
            thumbnailFailed = thumbFailed,
            refreshGeneration = refreshGeneration,
            thumbnailSemaphore = thumbnailSemaphore,
            selectionMode = selectionMode,
            selected = isSelected,
            onThumbnailLoaded = markThumbnailLoaded,
            onThumbnailFailed = markThumbnailFailed,
            onAlbumMembershipResult = replacePhotoPageByMediaId,
            onPhotoNoteResult = replacePhotoPageByNoteResult,
            onReviewResult = replacePhotoPageByMediaIdAndFavorite,
        )
    }
}
