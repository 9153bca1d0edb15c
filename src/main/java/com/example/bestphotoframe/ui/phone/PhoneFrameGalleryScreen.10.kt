package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoAlbumsResult
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoNoteResult
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoPage
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewResult

@Composable
private fun AlbumPickerContent(
    albums: List<RemoteFrameAlbum>,
    checkedAlbums: SnapshotStateMap<String, Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (albums.isEmpty()) {
            Text(stringResource(R.string.bpf_c5e2_no_albums))
        } else {
            albums.forEach { album ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = checkedAlbums[album.albumId] == true,
                        onCheckedChange = { checked -> checkedAlbums[album.albumId] = checked }
                    )
                    Text(
                        stringResource(
                            R.string.bpf_c5e3_named_album_count,
                            album.name,
                            album.photoCount,
                            album.hiddenPhotoCount
                        )
                    )
                }
            }
        }
    }
}

@Composable
private fun AlbumPickerButtons(
    albums: List<RemoteFrameAlbum>,
    checkedAlbums: SnapshotStateMap<String, Boolean>,
    confirmLabel: String,
    onConfirm: (List<String>) -> Unit
) {
    // The confirmed ids follow the order of albums, not the order they were checked. Checked keys
    // for albums missing from the list are dropped, and confirming with nothing checked sends an
    // empty list.
    TextButton(
        onClick = {
            onConfirm(
                albums
                    .filter { checkedAlbums[it.albumId] == true }
                    .map { it.albumId }
            )
        },
        enabled = albums.isNotEmpty()
    ) {
        Text(confirmLabel)
    }
}

@Composable
private fun AlbumPickerCancelButton(onCancel: () -> Unit) {
    TextButton(onClick = onCancel) {
        Text(stringResource(R.string.bpf_c5e4_cancel))
    }
}

private fun RemoteFramePhotoPage.applyReviewResult(result: RemoteFrameReviewResult): RemoteFramePhotoPage =
    if (result.deleted) {
        // Total drops by one even when the deleted photo is not among the loaded items, and the
        // clamp keeps a total of 0 from going to -1.
        copy(
            items = items.filterNot { it.mediaId == result.mediaId },
            total = (total - 1).coerceAtLeast(0)
        )
    } else {
        copy(
            items = items.map { photo ->
                if (photo.mediaId == result.mediaId) {
                    // A null status leaves the photo's current status in place; only the matching
                    // mediaId changes.
                    photo.copy(status = result.status ?: photo.status)
                } else {
                    photo
                }
            }
        )
    }

private fun RemoteFramePhotoPage.applyAlbumMembershipResult(
    result: RemoteFramePhotoAlbumsResult
): RemoteFramePhotoPage =
    copy(
        items = items.map { photo ->
            if (photo.mediaId == result.mediaId) {
                // This replaces the photo's album list outright and does not merge it with the old
                // one.
                photo.copy(albumIds = result.albumIds)
            } else {
                photo
            }
        }
    )

private fun RemoteFramePhotoPage.applyPhotoNoteResult(
    result: RemoteFramePhotoNoteResult
): RemoteFramePhotoPage =
    copy(
        items = items.map { photo ->
            if (photo.mediaId == result.mediaId) {
                // The note and its timestamp are replaced together so they stay in step.
                photo.copy(
                    note = result.note,
                    updatedAtEpochMillis = result.updatedAtEpochMillis
                )
            } else {
                photo
            }
        }
    )
