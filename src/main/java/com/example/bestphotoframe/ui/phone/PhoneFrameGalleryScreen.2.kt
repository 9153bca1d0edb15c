package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoPage
import com.example.bestphotoframe.foundation.catalog.RemoteFramePlaybackSource

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readGate(state: MutableState<FrameGalleryGate>): FrameGalleryGate = state.value

private fun readPhotoPage(state: MutableState<RemoteFramePhotoPage>): RemoteFramePhotoPage = state.value

private fun readAlbums(state: MutableState<List<RemoteFrameAlbum>>): List<RemoteFrameAlbum> = state.value

private fun readPlaybackSource(state: MutableState<RemoteFramePlaybackSource>): RemoteFramePlaybackSource = state.value

private fun readSelectedAlbumId(state: MutableState<String?>): String? = state.value

private fun readFilter(state: MutableState<FrameGalleryFilter>): FrameGalleryFilter = state.value

private fun readFilterPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writeFilterPanelOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readMediaFilter(state: MutableState<FrameGalleryMediaFilter>): FrameGalleryMediaFilter = state.value

private fun readPhotoPanelOpen(state: MutableState<Boolean>): Boolean = state.value

private fun writePhotoPanelOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readPhoto(state: MutableState<RemoteFramePhoto>): RemoteFramePhoto = state.value

private fun readSelectionActive(state: MutableState<Boolean>): Boolean = state.value

private fun writeSelectionActive(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun onSelectionToggled(
    selectedMediaIds: SnapshotStateMap<String, Boolean>,
    selectionActiveState: MutableState<Boolean>,
    filterPanelOpenState: MutableState<Boolean>,
) {
    // When selection is active, this clears every selected id and leaves selection mode. Otherwise
    // it only opens the filter panel and does not set selection active.
    val wasActive = readSelectionActive(selectionActiveState)
    if (wasActive) {
        selectedMediaIds.clear()
        writeSelectionActive(selectionActiveState, false)
    } else {
        writeFilterPanelOpen(filterPanelOpenState, true)
    }
}

// Deselects every photo when all are already selected, otherwise selects them all.
private fun selectAllPhotos(
    photos: List<RemoteFramePhoto>,
    selectionActiveState: MutableState<Boolean>,
    selectedMediaIds: SnapshotStateMap<String, Boolean>,
) {
    // Selection mode is switched on first, even when the call ends up deselecting everything.
    writeSelectionActive(selectionActiveState, true)
    // The isNotEmpty check matters because all() is true for an empty list. With no photos this
    // takes the select branch, which adds nothing.
    val allSelected = photos.isNotEmpty() && photos.all { selectedMediaIds[it.mediaId] == true }
    if (allSelected) {
        // Only the ids of these photos are dropped. Ids selected outside this list stay in the
        // map.
        photos.forEach { selectedMediaIds.remove(it.mediaId) }
    } else {
        // With 3 photos and 2 selected, all 3 become selected. Calling again with all 3 selected
        // removes all 3.
        photos.forEach { selectedMediaIds[it.mediaId] = true }
    }
}

private fun onFilterChanged(
    selectedMediaIds: SnapshotStateMap<String, Boolean>,
    filterState: MutableState<FrameGalleryFilter>,
    newFilter: FrameGalleryFilter,
) {
    setFilter(filterState, newFilter)
    // Clearing after the filter is set means an id that the new filter no longer shows can't stay
    // selected.
    selectedMediaIds.clear()
}

private fun onMediaFilterChanged(
    selectedMediaIds: SnapshotStateMap<String, Boolean>,
    mediaFilterState: MutableState<FrameGalleryMediaFilter>,
    newFilter: FrameGalleryMediaFilter,
) {
    setMediaFilter(mediaFilterState, newFilter)
    // The selection is dropped on every media filter change, even when the new value equals the
    // old one.
    selectedMediaIds.clear()
}

private fun onAlbumChanged(
    selectedMediaIds: SnapshotStateMap<String, Boolean>,
    selectedAlbumIdState: MutableState<String?>,
    newAlbumId: String?,
) {
    setSelectedAlbumId(selectedAlbumIdState, newAlbumId)
    // Any album change, including to null, starts with an empty selection.
    selectedMediaIds.clear()
}

// Deselects every photo when all are already selected, otherwise selects them all.
private fun selectAllPhotosInGrid(
    photos: List<RemoteFramePhoto>,
    selectionActiveState: MutableState<Boolean>,
    selectedMediaIds: SnapshotStateMap<String, Boolean>,
) {
    writeSelectionActive(selectionActiveState, true)
    val allSelected = photos.isNotEmpty() && photos.all { selectedMediaIds[it.mediaId] == true }
    if (allSelected) {
        photos.forEach { selectedMediaIds.remove(it.mediaId) }
    } else {
        photos.forEach { selectedMediaIds[it.mediaId] = true }
    }
}

@Composable
private fun PhoneGalleryAlbumFilterBar(
    albums: List<RemoteFrameAlbum>,
    selectedAlbumId: String?,
    allCount: Int,
    onSelected: (String?) -> Unit,
) {
    // Horizontal scrolling lets a long album list go past the screen width instead of being
    // squeezed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null album id is the "all" entry, shown with the total count rather than one album's
        // count.
        TextButton(onClick = { onSelected(null) }) {
            Text(
                text = (if (selectedAlbumId == null) "• " else "") +
                    stringResource(R.string.bpf_v1_5e1_all_content_count, allCount),
                fontWeight = if (selectedAlbumId == null) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
        for (folder in albums) {
            // A match is by albumId alone, so albums sharing an id would all be marked.
            val selected = selectedAlbumId == folder.albumId
            TextButton(onClick = { onSelected(folder.albumId) }) {
                Text(
                    text = (if (selected) "• " else "") +
                        stringResource(R.string.bpf_v1_5d5_named_album_count, folder.name, folder.photoCount),
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
