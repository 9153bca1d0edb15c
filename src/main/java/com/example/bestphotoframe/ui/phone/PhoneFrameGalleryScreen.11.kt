package com.example.bestphotoframe.ui.phone

import android.util.Log
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhoto
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoAlbumsResult
import com.example.bestphotoframe.foundation.catalog.RemoteFramePhotoNoteResult
import com.example.bestphotoframe.foundation.catalog.RemoteFrameReviewResult
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * One remote photo card.
 *
 * Thumbnail requests go through [thumbnailSemaphore]; a failed load is tried once more after a
 * short delay before [onThumbnailFailed] is called.
 */
@Composable
private fun RemoteFramePhotoCard(
    photo: RemoteFramePhoto,
    frame: DiscoveredFrame,
    client: PhoneFrameCatalogClient,
    albums: List<RemoteFrameAlbum>,
    thumbnail: ImageBitmap?,
    thumbnailFailed: Boolean,
    refreshGeneration: Int,
    thumbnailSemaphore: Semaphore,
    selectionMode: Boolean,
    selected: Boolean,
    onThumbnailLoaded: (ImageBitmap) -> Unit,
    onThumbnailFailed: () -> Unit,
    onAlbumMembershipResult: (RemoteFramePhotoAlbumsResult) -> Unit,
    onPhotoNoteResult: (RemoteFramePhotoNoteResult) -> Unit,
    onReviewResult: (RemoteFrameReviewResult) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Per-photo UI state is keyed on mediaId, so a card reused for a different photo starts with
    // its dialogs closed and no request marked in flight.
    var scoreSaving by remember(photo.mediaId) { mutableStateOf(false) }
    var scoreRequestInFlight by remember(photo.mediaId) { mutableStateOf(false) }
    var photoDetailDialogOpen by remember(photo.mediaId) { mutableStateOf(false) }
    var reviewDialogOpen by remember(photo.mediaId) { mutableStateOf(false) }
    var albumPickerDialogOpen by remember(photo.mediaId) { mutableStateOf(false) }
    var albumSaving by remember(photo.mediaId) { mutableStateOf(false) }
    var albumRequestInFlight by remember(photo.mediaId) { mutableStateOf(false) }
    var noteDialogOpen by remember(photo.mediaId) { mutableStateOf(false) }
    // The draft is also keyed on metadataUpdatedAtEpochMillis, so a server-side note change
    // replaces unsaved text. The Photo note button also resets it each time the dialog opens.
    var photoNoteDraft by remember(photo.mediaId, photo.metadataUpdatedAtEpochMillis) { mutableStateOf(photo.note.orEmpty()) }
    var noteSaving by remember(photo.mediaId) { mutableStateOf(false) }
    var photoNoteRequestInFlight by remember(photo.mediaId) { mutableStateOf(false) }

    if (noteDialogOpen) {
        AlertDialog(
            onDismissRequest = {
                if (!noteSaving) {
                    noteDialogOpen = false
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !noteSaving && !photoNoteRequestInFlight,
                    onClick = {
                        val note = photoNoteDraft.trim()
                        photoNoteRequestInFlight = true
                        noteSaving = true
                        scope.launch {
                            // The trimmed text is sent, so a note of only whitespace is saved as
                            // an empty string.
                            val result = client.updatePhotoNote(frame, photo.mediaId, note)
                            // Flags are cleared before the callback and the dialog closes whether
                            // the save succeeded or not. Success is reported only through the
                            // result.
                            photoNoteRequestInFlight = false
                            noteSaving = false
                            onPhotoNoteResult(
                                RemoteFramePhotoNoteResult(
                                    mediaId = photo.mediaId,
                                    note = if (result.isSuccess) note else photo.note.orEmpty(),
                                    success = result.isSuccess,
                                )
                            )
                            noteDialogOpen = false
                        }
                    },
                ) {
                    Text(stringResource(R.string.bpf_c5e2_save_note))
                }
            },
        dismissButton = {
            TextButton(
                enabled = !noteSaving,
                onClick = { noteDialogOpen = false },
            ) {
                Text(stringResource(R.string.bpf_c5e2_close))
            }
        },
        title = {
                Text(stringResource(R.string.bpf_c5e2_photo_note))
        },
        text = {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.bpf_c5e2_photo_note_server_note))
                    OutlinedTextField(
                        modifier = Modifier.fillMaxWidth(),
                        value = photoNoteDraft,
                        onValueChange = { photoNoteDraft = it },
                        enabled = !noteSaving && !photoNoteRequestInFlight,
                        singleLine = false,
                        minLines = 3,
                        label = { Text(stringResource(R.string.bpf_c5e2_note)) },
                        placeholder = { Text(stringResource(R.string.bpf_c5e2_note)) },
                    )
                }
            },
        )
    }

    if (albumPickerDialogOpen) {
        RemoteAlbumPickerDialog(
            title = if (photo.albumIds.isEmpty()) {
                stringResource(R.string.bpf_c5e2_add_to_album)
            } else {
                stringResource(R.string.bpf_c5e2_manage_photo_albums)
            },
            albums = albums,
            selectedIds = photo.albumIds,
            saveLabel = stringResource(R.string.bpf_c5e2_save_album_membership),
            onDismiss = {
                if (!albumSaving) {
                    albumPickerDialogOpen = false
                }
            },
            onSave = { nextIds ->
                scope.launch {
                    albumSaving = true
                    albumRequestInFlight = true
                    // The picker's chosen ids replace the photo's membership. The result is
                    // forwarded unchanged, including failures.
                    val result = client.updatePhotoAlbums(frame, photo.mediaId, nextIds)
                    albumRequestInFlight = false
                    albumSaving = false
                    onAlbumMembershipResult(result)
                    // The picker closes after every save attempt, successful or not.
                    albumPickerDialogOpen = false
                }
            },
        )
    }

    if (reviewDialogOpen) {
        AlertDialog(
            onDismissRequest = {
                if (!scoreSaving) {
                    reviewDialogOpen = false
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !scoreSaving && !scoreRequestInFlight,
                    onClick = {
                        scoreRequestInFlight = true
                        scoreSaving = true
                        scope.launch {
                            // This dialog always sends best = false. Marking a photo best is done
                            // from the detail dialog.
                            val result = client.reviewPhoto(frame = frame, mediaId = photo.mediaId, best = false)
                            scoreRequestInFlight = false
                            scoreSaving = false
                            onReviewResult(result)
                            reviewDialogOpen = false
                        }
                    },
                ) {
                    Text(stringResource(R.string.bpf_c5e2_review_photo))
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !scoreSaving,
                    onClick = { reviewDialogOpen = false },
                ) {
                    Text(stringResource(R.string.bpf_c5e2_close))
                }
            },
            title = {
                Text(stringResource(R.string.bpf_c5e2_review_photo))
            },
            text = {
                Text(stringResource(R.string.bpf_c5e2_review_photo_message))
            },
        )
    }

    if (photoDetailDialogOpen) {
        AlertDialog(
            onDismissRequest = {
                if (!scoreSaving && !albumSaving && !noteSaving) {
                    photoDetailDialogOpen = false
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(
                    onClick = { photoDetailDialogOpen = false },
                ) {
                    Text(stringResource(R.string.bpf_c5e2_close))
                }
            },
            title = {
                Text(text = photo.mediaId)
            },
            text = {
                Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(
                        enabled = !scoreSaving && !scoreRequestInFlight,
                        onClick = {
                            scoreRequestInFlight = true
                            scoreSaving = true
                            scope.launch {
                                // Unlike the review dialog, this leaves the detail dialog open
                                // after the result is reported.
                                val result = client.reviewPhoto(frame = frame, mediaId = photo.mediaId, best = true)
                                scoreRequestInFlight = false
                                scoreSaving = false
                                onReviewResult(result)
                            }
                        },
                    ) {
                        Text(stringResource(R.string.bpf_c5e2_mark_best))
                    }
                    TextButton(
                        enabled = !photoNoteRequestInFlight,
                        onClick = {
                            photoNoteDraft = photo.note.orEmpty()
                            noteDialogOpen = true
                        },
                    ) {
                        Text(stringResource(R.string.bpf_c5e2_photo_note))
                    }
                    TextButton(
                        enabled = albums.isNotEmpty(),
                        onClick = { albumPickerDialogOpen = true },
                    ) {
                        Text(stringResource(R.string.bpf_c5e2_manage_photo_albums))
                    }
                    TextButton(
                        onClick = { reviewDialogOpen = true },
                    ) {
                        Text(stringResource(R.string.bpf_c5e2_review_photo))
                    }
                    if (thumbnail != null) {
                        Image(
                            bitmap = thumbnail,
                            contentDescription = photo.mediaId,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    } else if (thumbnailFailed) {
                        Text(stringResource(R.string.bpf_c5e2_photo_warning))
                    }
                    // Only album and note saves show progress here. Score requests show nothing
                    // beyond their disabled buttons.
                    if (albumRequestInFlight || albumSaving || noteSaving) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            },
        )
    }

    LaunchedEffect(frame.serviceName, photo.mediaId, refreshGeneration) {
        // The effect only restarts when the frame, photo or refreshGeneration changes, and it
        // reads thumbnail and thumbnailFailed as they were at launch. A card that already has a
        // bitmap or a recorded failure never refetches until a new refreshGeneration arrives.
        if (thumbnail != null || thumbnailFailed) return@LaunchedEffect
        var thumbnailFailureReason = "unknown"
        // Two attempts in total. Only the reason from the last attempt is logged, and
        // onThumbnailFailed runs once, after both attempts fail.
        repeat(2) { attempt ->
            val result = thumbnailSemaphore.withPermit {
                client.getThumbnail(frame = frame, mediaId = photo.mediaId, size = 256)
            }
            val remoteThumbnail = result.getOrNull()
            thumbnailFailureReason = if (remoteThumbnail != null) {
                // Bitmap decoding is kept off the main thread.
                val image = withContext(Dispatchers.Default) {
                    decodeThumbnailImage(remoteThumbnail)
                }
                if (image != null) {
                    onThumbnailLoaded(image)
                    // Returning here ends the effect, so a success on either attempt skips the
                    // failure log and onThumbnailFailed.
                    return@LaunchedEffect
                }
                "thumbnail_decode_failed"
            } else {
                // A request failure with no exception message falls back to a fixed reason string.
                result.exceptionOrNull()?.message ?: "thumbnail_request_failed"
            }
            // Short pause before the second attempt only.
            if (attempt + 1 < 2) {
                delay(320)
            }
        }
        Log.w("BPFFrameGallery", "thumbnail_failed:${photo.mediaId}:${thumbnailFailureReason}")
        onThumbnailFailed()
    }

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            if (thumbnail != null) {
                Image(
                    bitmap = thumbnail,
                    contentDescription = photo.mediaId,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else if (thumbnailFailed) {
                Text(stringResource(R.string.bpf_c5e2_photo_warning))
            }
            Text(text = photo.mediaId)
            if (!selectionMode) {
                TextButton(onClick = { photoDetailDialogOpen = true }) {
                    Text(stringResource(R.string.bpf_c5e2_photo_details))
                }
            } else {
                // With onCheckedChange null the checkbox only displays selection, and taps are not
                // handled here. In selection mode the details button is hidden, so the detail
                // dialog cannot be opened.
                Checkbox(checked = selected, onCheckedChange = null)
            }
        }
    }
}
