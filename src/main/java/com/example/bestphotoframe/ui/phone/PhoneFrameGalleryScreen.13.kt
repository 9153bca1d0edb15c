package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.CoroutineScope

// Content of the remote frame photo card: its preview, status, note and action buttons.
@Composable
private fun RemoteFramePhotoCardContent(
    photo: RemoteFramePhoto,
    menuExpanded: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    actionError: MutableState<Boolean>,
    scope: CoroutineScope,
    client: PhoneFrameCatalogClient,
    selectedFrame: DiscoveredFrame?,
    onPhotoChanged: (RemoteFramePhoto) -> Unit,
    noteEditorPhoto: MutableState<RemoteFramePhoto?>,
    noteDraft: MutableState<String>,
    noteEditorError: MutableState<Boolean>,
    albums: List<com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbumRecord>,
    showAlbumDialog: MutableState<Boolean>,
    confirmRemove: MutableState<Boolean>,
    bitmap: ImageBitmap?,
    thumbnailUnavailable: Boolean,
    fetchActionError: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    editConfirming: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The preview is a full-width square, and the photo is cropped to fill it.
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // A loaded bitmap wins even if the unavailable flag is also set. The spinner shows
            // only while neither is true, so it keeps spinning if loading never resolves.
            when {
                bitmap != null -> Image(
                    bitmap = bitmap,
                    contentDescription = photo.displayName,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )

                thumbnailUnavailable -> Text(
                    stringResource(R.string.bpf_v1_5d5_thumbnail_unavailable),
                )

                else -> CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
        }
        Text(statusLabel(photo.status), style = MaterialTheme.typography.bodySmall)
        // Blank notes are hidden rather than shown as an empty line. Long notes are cut to four
        // lines.
        photo.note?.takeIf { it.isNotBlank() }?.let { note ->
            Text(note, style = MaterialTheme.typography.bodySmall, maxLines = 4)
        }
        // Either failure flag shows the same single message, so a toggle failure and a fetch
        // failure cannot be told apart here.
        if (actionError.value || fetchActionError.value) {
            Text(
                stringResource(R.string.bpf_c5d_action_failed),
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Status is matched case-insensitively: only SAVED_ONLY offers Restore, and every other
        // status, including unknown ones, offers Hide.
        val restoreLabel = if (photo.status.uppercase() == "SAVED_ONLY")
            R.string.bpf_c5e3_restore_photo else R.string.bpf_c5e3_hide_photo
        TextButton(
            enabled = !busy.value,
            onClick = {
                toggleRemotePhotoVisibility(
                    photo, menuExpanded, scope, busy, actionError, client, selectedFrame, onPhotoChanged,
                )
            },
        ) { Text(stringResource(restoreLabel)) }
        // A null note and a blank note both count as no note, matching the display rule above.
        val noteLabel = if (photo.note.isNullOrBlank()) R.string.bpf_v1_2_add_photo_note else R.string.bpf_v1_2_edit_photo_note
        // Unlike the visibility toggle, editing the note is also blocked while a delete is running
        // or an edit confirmation is pending.
        TextButton(
            enabled = !busy.value && !deleting.value && !editConfirming.value,
            onClick = { openRemotePhotoNoteEditor(photo, menuExpanded, noteEditorPhoto, noteDraft, noteEditorError) },
        ) { Text(stringResource(noteLabel)) }
        // The album action appears only when albums exist. Its label switches to "manage" once the
        // photo belongs to at least one album.
        if (albums.isNotEmpty()) {
            TextButton(
                enabled = !busy.value && !deleting.value,
                onClick = {
                    menuExpanded.value = false
                    showAlbumDialog.value = true
                },
            ) {
                Text(
                    stringResource(
                        if (photo.albumIds.isEmpty()) R.string.bpf_c5e2_add_to_album else R.string.bpf_c5e2_manage_photo_albums,
                    ),
                )
            }
        }
        // This only closes the menu and raises the confirmation flag; nothing is removed until
        // that is confirmed.
        TextButton(
            enabled = !busy.value && !deleting.value,
            onClick = {
                menuExpanded.value = false
                confirmRemove.value = true
            },
        ) { Text(stringResource(R.string.bpf_v1_6_remove_confirmed)) }
    }
}
