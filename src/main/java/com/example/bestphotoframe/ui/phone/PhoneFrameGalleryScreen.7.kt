package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.launch

@Composable
private fun PhoneRemoteAlbumManagementBar(
    frame: DiscoveredFrame,
    client: PhoneFrameCatalogClient,
    playbackStatus: FramePlaybackStatus?,
    onPlaybackStatusChanged: (FramePlaybackStatus) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val albums = remember { mutableStateListOf<RemoteFrameAlbum>() }
    var isBusy by remember { mutableStateOf(false) }
    var actionFailed by remember { mutableStateOf(false) }
    var renameTarget by remember { mutableStateOf<RemoteFrameAlbum?>(null) }
    var renameDraft by remember { mutableStateOf("") }
    var noteDraft by remember { mutableStateOf("") }
    var actionInProgress by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf<RemoteFrameAlbum?>(null) }

    // Reloads whenever the frame's address or port changes. Clearing first keeps the previous
    // frame's albums from showing. If listing fails, the list stays empty and the "no albums" text
    // appears.
    LaunchedEffect(frame.address, frame.port) {
        albums.clear()
        client.listAlbums(frame.address, frame.port).onSuccess { response ->
            albums += response.albums
        }
    }

    // A null album id switches playback back to all photos.
    fun setPlaybackSource(albumId: String?) {
        // Ignores taps that arrive before recomposition disables the buttons, so only one playback
        // change runs at a time.
        if (isBusy) return
        actionFailed = false
        isBusy = true
        scope.launch {
            client.setPlaybackSource(
                host = frame.address,
                port = frame.port,
                request = FrameSetPlaybackSourceRequest(
                    sourceType = if (albumId == null) FramePlaybackSourceType.AllPhotos else FramePlaybackSourceType.SelectedAlbums,
                    albumId = albumId,
                ),
            ).onSuccess(onPlaybackStatusChanged)
                .onFailure { actionFailed = true }
            // Cleared after both success and failure, so the buttons re-enable either way.
            isBusy = false
        }
    }

    // Null unless the frame is playing a selected album. Null marks "All photos" as playing now.
    val playingAlbumId = playbackStatus
        ?.takeIf { it.playbackSourceType == FramePlaybackSourceType.SelectedAlbums }
        ?.playbackAlbumId

    Surface(modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.bpf_c5e3_all_photos), fontWeight = FontWeight.SemiBold)
                if (playingAlbumId == null) {
                    Text(
                        text = stringResource(R.string.bpf_c5e3_playing_now),
                        style = MaterialTheme.typography.labelMedium,
                    )
                } else {
                    TextButton(
                        onClick = { setPlaybackSource(null) },
                        enabled = !isBusy,
                    ) { Text(stringResource(R.string.bpf_c5e3_play_album)) }
                }
            }
            if (albums.isEmpty()) {
                Text(stringResource(R.string.bpf_c5e2_no_albums))
            } else {
                // At most 8 albums are listed. With 11 albums, 8 are shown and the hint below
                // reports 3 more.
                albums.take(8).forEach { album ->
                    Column {
                        Text(
                            stringResource(R.string.bpf_c5e3_named_album_count, album.name, album.photoCount, album.hiddenPhotoCount),
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Null or blank notes show no preview.
                        album.description?.takeIf { it.isNotBlank() }?.let { description ->
                            Text(
                                text = stringResource(R.string.bpf_v1_2_album_note_preview, description),
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 3,
                            )
                        }
                        Row {
                            if (playingAlbumId == album.albumId) {
                                Text(
                                    text = stringResource(R.string.bpf_c5e3_playing_now),
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            } else {
                                TextButton(
                                    onClick = { setPlaybackSource(album.albumId) },
                                    enabled = !isBusy,
                                ) { Text(stringResource(R.string.bpf_c5e3_play_album)) }
                            }
                            // The drafts start from the album's current values. A null note
                            // becomes an empty draft.
                            TextButton(
                                onClick = {
                                    renameTarget = album
                                    renameDraft = album.name
                                    noteDraft = album.description.orEmpty()
                                    actionFailed = false
                                    actionInProgress = false
                                    showRenameDialog = true
                                },
                                enabled = !isBusy,
                            ) { Text(stringResource(R.string.bpf_c6_rename_album)) }
                            TextButton(
                                onClick = {
                                    showDeleteDialog = album
                                    actionFailed = false
                                    actionInProgress = false
                                },
                                enabled = !isBusy,
                            ) { Text(stringResource(R.string.bpf_c6_delete_album)) }
                        }
                    }
                }
                if (albums.size > 8) {
                    Text(
                        text = stringResource(R.string.bpf_c5e2_more_albums_hint, albums.size - 8),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // One message covers every action. Each action clears it when it starts.
            if (actionFailed) Text(stringResource(R.string.bpf_c5e2_album_action_failed))
        }
    }
    // The dialog needs both a target and the flag. Dismissing clears only the flag, so
    // renameTarget keeps the last album.
    renameTarget?.takeIf { showRenameDialog }?.let { album ->
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            title = { Text(stringResource(R.string.bpf_c6_rename_album)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    TextField(
                        value = renameDraft,
                        onValueChange = { renameDraft = it },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.bpf_c6_album_name)) },
                    )
                    TextField(
                        value = noteDraft,
                        onValueChange = { noteDraft = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.bpf_v1_2_frame_album_note_label)) },
                        placeholder = { Text(stringResource(R.string.bpf_v1_2_frame_album_note_placeholder)) },
                        minLines = 2,
                        maxLines = 4,
                    )
                    Text(
                        text = stringResource(R.string.bpf_v1_2_frame_album_note_help),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            },
            confirmButton = {
                TextButton(enabled = renameDraft.trim().isNotEmpty() && !actionInProgress, onClick = {
                    actionFailed = false
                    actionInProgress = true
                    scope.launch {
                        // Rename, note update and re-list run in sequence inside mapCatching, so a
                        // failed getOrThrow in any step fails the whole chain. The local list is
                        // replaced only if all three succeed. The name is sent untrimmed, though
                        // the Save button requires a non-blank trimmed name.
                        client.renameAlbum(frame.address, frame.port, album.albumId, renameDraft)
                            .mapCatching {
                                client.updateAlbumDescription(
                                    frame.address,
                                    frame.port,
                                    album.albumId,
                                    FrameAlbumDescriptionRequest(noteDraft),
                                ).getOrThrow()
                                // The list is rebuilt from a fresh listing, so it shows the
                                // frame's stored name and note rather than the drafts.
                                PhoneFrameCatalogClient.decodeAlbums(
                                    client.listAlbums(frame.address, frame.port).getOrThrow().rawJson,
                                )
                            }
                            .onSuccess {
                                albums.clear()
                                albums += it
                                // The dialog closes only on success. On failure it stays open with
                                // the drafts intact, so the user can retry.
                                showRenameDialog = false
                            }
                            .onFailure { actionFailed = true }
                        // Reset after both outcomes so Save can be pressed again.
                        actionInProgress = false
                    }
                }) { Text(stringResource(R.string.bpf_common_save)) }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog = false }) { Text(stringResource(R.string.bpf_common_cancel)) } },
        )
    }
    // The dialog stays shown while an album is held. Setting it to null closes it.
    showDeleteDialog?.let { album ->
        AlertDialog(
            onDismissRequest = { showDeleteDialog = null },
            title = { Text(stringResource(R.string.bpf_c6_delete_album)) },
            text = { Text(stringResource(R.string.bpf_c6_delete_confirm)) },
            confirmButton = {
                TextButton(enabled = !actionInProgress, onClick = {
                    actionFailed = false
                    actionInProgress = true
                    scope.launch {
                        // Albums are removed locally only after the frame confirms the delete.
                        client.deleteAlbum(frame.address, frame.port, album.albumId, true)
                            .mapCatching {
                                albums.removeAll { it.albumId == album.albumId }
                                // If the deleted album was the one playing, the delete result
                                // becomes the new playback status. This check compares only the
                                // album id, not the source type.
                                if (playbackStatus?.playbackAlbumId == album.albumId) onPlaybackStatusChanged(it)
                            }
                            .onSuccess { showDeleteDialog = null }
                            .onFailure { actionFailed = true }
                        // Reset after both outcomes. The dialog is still open after a failure, so
                        // the delete can be retried.
                        actionInProgress = false
                    }
                }) { Text(stringResource(R.string.bpf_c6_delete)) }
            },
            dismissButton = { TextButton(onClick = { showDeleteDialog = null }) { Text(stringResource(R.string.bpf_common_cancel)) } },
        )
    }
}
