/*
 * Holds Compose-observable state for browsing inbox media by frame album: the albums, each media
 * item's album memberships, the visible and hidden media sets, the current filter and selection,
 * and loading and mutation flags. applySnapshot replaces the album data as a whole, and the select
 * methods change only the filter. filtered then applies that filter to a list of items through the
 * membership map. requestRefresh only increments a counter, so any reload must be driven by code
 * that reads it.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.bestphotoframe.foundation.organization.FrameAlbum
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem

internal class FrameAlbumManagementState {
    var albums by mutableStateOf(emptyList<FrameAlbum>())
    var membershipsByMediaId by mutableStateOf(emptyMap<String, Set<String>>())
    var visibleMediaIds by mutableStateOf(emptySet<String>())
    var hiddenMediaIds by mutableStateOf(emptySet<String>())
    var filterMode by mutableStateOf(FrameAlbumFilterMode.ALL)
    var selectedAlbumId by mutableStateOf<String?>(null)
    var loading by mutableStateOf(false)
    var loadFailed by mutableStateOf(false)
    var mutationInFlight by mutableStateOf(false)
    var mutationFailed by mutableStateOf(false)
    /**
     * Each requestRefresh increments this, so a changed value signals that a new load is wanted.
     */
    var refreshGeneration by mutableIntStateOf(0)

    fun requestRefresh() {
        refreshGeneration++
    }

    /**
     * Filter mode and selection are kept across snapshots unless the selected album has vanished.
     */
    fun applySnapshot(snapshot: FrameAlbumSnapshot) {
        albums = snapshot.albums
        membershipsByMediaId = snapshot.membershipsByMediaId
        visibleMediaIds = snapshot.visibleMediaIds
        hiddenMediaIds = snapshot.hiddenMediaIds
        // Fall back to "all" when the selected album no longer exists.
        val selected = selectedAlbumId
        if (selected != null && albums.none { it.albumId == selected }) {
            filterMode = FrameAlbumFilterMode.ALL
            selectedAlbumId = null
        }
    }

    fun selectAll() {
        filterMode = FrameAlbumFilterMode.ALL
        selectedAlbumId = null
    }

    fun selectUncategorized() {
        filterMode = FrameAlbumFilterMode.UNCATEGORIZED
        selectedAlbumId = null
    }

    fun selectAlbum(albumId: String) {
        filterMode = FrameAlbumFilterMode.ALBUM
        selectedAlbumId = albumId
    }

    fun selectedAlbum(): FrameAlbum? =
        selectedAlbumId?.let { id -> albums.firstOrNull { it.albumId == id } }

    /**
     * A media ID with no map entry counts as belonging to no album, which is exactly what
     * UNCATEGORIZED tests for.
     */
    fun albumIdsFor(mediaId: String): Set<String> = membershipsByMediaId[mediaId].orEmpty()

    fun filtered(items: List<InboxMediaItem>): List<InboxMediaItem> = when (filterMode) {
        FrameAlbumFilterMode.ALL -> items
        FrameAlbumFilterMode.UNCATEGORIZED -> items.filter { photo ->
            albumIdsFor(photo.mediaId).isEmpty()
        }
        // An item mapped to {"a","b"} passes when "b" is selected; in ALBUM mode with no selected
        // ID, every item is returned.
        FrameAlbumFilterMode.ALBUM -> selectedAlbumId?.let { id ->
            items.filter { photo -> id in albumIdsFor(photo.mediaId) }
        } ?: items
    }
}
