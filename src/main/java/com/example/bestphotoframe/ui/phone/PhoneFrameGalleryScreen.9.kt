package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun DeleteAlbumConfirmBody(
    album: RemoteFrameAlbum,
    failed: MutableState<Boolean>,
) = Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
) {
    Text(stringResource(R.string.bpf_c5e2_delete_album_confirm_body, album.name))
    if (hasFailed(failed)) Text(stringResource(R.string.bpf_c5e2_album_action_failed))
}

/**
 * Sets busy before launching so both buttons are disabled while the delete runs, and clears any
 * earlier failure so the error line only reflects this attempt.
 */
@Composable
private fun ConfirmDeleteAlbumButton(
    scope: CoroutineScope,
    client: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    album: RemoteFrameAlbum,
    onDeleted: () -> Unit,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    pendingAlbum: MutableState<RemoteFrameAlbum?>,
) = TextButton(
    onClick = {
        setBusy(busy, true)
        setFailed(failed, false)
        scope.launch {
            runDeleteAlbum(client, frame, album, onDeleted, pendingAlbum, failed, busy)
        }
    },
    enabled = !isBusy(busy),
) { Text(stringResource(R.string.bpf_c5e2_confirm_delete)) }

/**
 * Disabled while busy, so the pending album cannot be cleared while a delete is in flight.
 */
@Composable
private fun CancelDeleteAlbumButton(
    busy: MutableState<Boolean>,
    pendingAlbum: MutableState<RemoteFrameAlbum?>,
) = TextButton(
    onClick = { setPendingAlbum(pendingAlbum, null) },
    enabled = !isBusy(busy),
) { Text(stringResource(R.string.bpf_c5e2_cancel)) }

@Composable
private fun RemoteAlbumPickerDialog(
    title: String,
    albums: List<RemoteFrameAlbum>,
    initialSelectedIds: List<String>,
    confirmLabel: String,
    onDismiss: () -> Unit,
    onConfirm: (List<String>) -> Unit,
) {
    // Album id -> checked, seeded from the initial selection.
    val selection = remember(albums, initialSelectedIds) {
        // Rebuilt whenever albums or initialSelectedIds change, which discards the user's toggles.
        // A state map makes each toggle trigger recomposition.
        val next = mutableStateMapOf<String, Boolean>()
        // Every listed album gets an entry, defaulting to false. Initial ids with no matching
        // album are dropped, so they never reach onConfirm through this map.
        albums.forEach { album -> next[album.albumId] = album.albumId in initialSelectedIds }
        next
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            RemoteAlbumPickerConfirmButton(albums, onConfirm, selection, confirmLabel)
        },
        dismissButton = {
            RemoteAlbumPickerDismissButton(onDismiss)
        },
        title = {
            RemoteAlbumPickerTitle(title)
        },
        text = {
            RemoteAlbumPickerList(albums, selection)
        },
    )
}

@Composable
private fun RemoteAlbumPickerTitle(
    title: String,
) = Text(title)
