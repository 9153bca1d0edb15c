/*
 * Compose screens for managing media items on a frame: a toolbar, a batch bar, grid tiles, review
 * cards, a thumbnail preview and a video player dialog. One FramePhotoManagementState holds the
 * filter, the selection mode and the selected ids; the toolbar, batch bar, tile and card all read
 * and change it. Batch actions run on Dispatchers.IO through submitBatch and runBatchAction, which
 * drive an in-flight flag and a partial-failure flag. Each review card keeps its own note,
 * album-sheet, delete-confirm and video dialog state, keyed on the item's mediaId. The video
 * dialog wraps a VideoView through AndroidView, and VideoPlayerDisposer stops playback when the
 * dialog leaves composition.
 */
package com.example.bestphotoframe.ui.frame

import android.content.Context
import android.net.Uri
import android.util.Log
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.organization.FrameAlbum
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State factory and the toolbar with its filter buttons, refresh and selection controls.
@Composable
fun rememberFramePhotoManagementState(): FramePhotoManagementState {
    // remember has no keys, so the same state object survives recompositions and is rebuilt only
    // when this call leaves composition and comes back.
    return remember { FramePhotoManagementState() }
}

/**
 * The filter counts are taken over every item in items. The selected count and select-all use only
 * selectionItems, which may be the filtered subset.
 */
@Composable
fun FramePhotoManagementToolbar(
    state: FramePhotoManagementState,
    items: List<InboxMediaItem>,
    selectionItems: List<InboxMediaItem>,
    reviewManager: FrameReviewManager
) {
    // Only ids that appear in selectionItems and are marked true are counted. For example, with
    // selectedIds {a, b} and selectionItems [b, c], the count is 1, because a is ignored even
    // though it is still stored.
    val selectedItemIds = selectionItems
        .map { item -> item.mediaId }
        .filter { mediaId -> state.selectedIds[mediaId] == true }
    // Drop selections whose media is no longer in the list.
    LaunchedEffect(items.map { item -> item.mediaId }) {
        // The effect is keyed on the list of ids. It reruns when an id is added, removed or
        // reordered, but not when only an item's status changes.
        val knownMediaIds = items.map { item -> item.mediaId }.toSet()
        // filterNot first collects the stale keys into a new list, so the map is not changed while
        // its own key set is being iterated.
        state.selectedIds.keys
            .filterNot { mediaId -> mediaId in knownMediaIds }
            .forEach { mediaId -> state.selectedIds.remove(mediaId) }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The two counts use isVisible and isHidden separately, so an item that matches
            // neither is counted under neither button. Switching the filter clears the selection
            // so that ids picked under one filter are not carried into a batch run under the
            // other.
            FrameManagementFilterButton(
                text = stringResource(R.string.bpf_c5e3_filter_visible, items.count { FrameMediaStatus.isVisible(it.status) }),
                selected = state.filter == FramePhotoManagementFilter.ALL,
                onClick = {
                    state.filter = FramePhotoManagementFilter.ALL
                    state.clearSelection()
                }
            )
            FrameManagementFilterButton(
                text = stringResource(R.string.bpf_c5e3_filter_hidden, items.count { FrameMediaStatus.isHidden(it.status) }),
                selected = state.filter == FramePhotoManagementFilter.HIDDEN,
                onClick = {
                    state.filter = FramePhotoManagementFilter.HIDDEN
                    state.clearSelection()
                }
            )
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only asks the review manager to refresh. The new items reach this toolbar through
            // the items parameter on a later recomposition.
            TextButton(onClick = { reviewManager.refresh() }) { Text(stringResource(R.string.bpf_c5e3_refresh)) }
            // Turning selection mode off also empties the selection. Turning it on keeps whatever
            // is in selectedIds.
            TextButton(
                onClick = {
                    state.selectionMode = !state.selectionMode
                    if (!state.selectionMode) {
                        state.clearSelection()
                    }
                }
            ) {
                Text(stringResource(if (state.selectionMode) R.string.bpf_c5d2_cancel_multi_select else R.string.bpf_c5d2_multi_select))
            }
        }

        if (state.selectionMode) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.bpf_c5d2_selected_count, selectedItemIds.size),
                    style = MaterialTheme.typography.bodyMedium
                )
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // Select-all adds every selectionItems id to the map without removing
                    // anything, so ids selected outside this list stay stored.
                    TextButton(onClick = { selectionItems.forEach { item -> state.selectedIds[item.mediaId] = true } }) {
                        Text(stringResource(R.string.bpf_c5e3_select_all))
                    }
                    TextButton(onClick = { state.clearSelection() }) {
                        Text(stringResource(R.string.bpf_c5e3_deselect_all))
                    }
                }
            }
        }
    }
}

/**
 * The bar renders nothing outside selection mode. The remembered flags below sit after that early
 * return, so they leave composition with the bar and start as false again the next time selection
 * mode is entered.
 */
@Composable
fun FramePhotoManagementBatchBar(
    state: FramePhotoManagementState,
    selectionItems: List<InboxMediaItem>,
    reviewManager: FrameReviewManager,
) {
    if (!state.selectionMode) return
    val scope = rememberCoroutineScope()
    val inFlight = remember { mutableStateOf(false) }
    val batchFailed = remember { mutableStateOf(false) }
    val showDeleteConfirm = remember { mutableStateOf(false) }
    // Recomputed on every recomposition from selectionItems order, so the batch runs over the
    // current, visible selection.
    val selectedIds = selectionItems
        .map { it.mediaId }
        .filter { state.selectedIds[it] == true }

    if (showDeleteConfirm.value) {
        // While a batch is in flight, dismissing the dialog and both of its buttons are blocked.
        // Confirm closes the dialog before submitting the DELETE batch.
        AlertDialog(
            onDismissRequest = { if (!inFlight.value) showDeleteConfirm.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showDeleteConfirm.value = false
                        submitBatch(selectedIds, scope, inFlight, batchFailed, state, reviewManager, FramePhotoManagementBatchAction.DELETE)
                    },
                    enabled = !inFlight.value,
                ) {
                    Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_action))
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showDeleteConfirm.value = false },
                    enabled = !inFlight.value,
                ) {
                    Text(stringResource(R.string.bpf_c5d2_batch_delete_cancel_action))
                }
            },
            title = { Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_title)) },
            text = { Text(stringResource(R.string.bpf_c5d2_batch_delete_confirm_body, selectedIds.size)) },
        )
    }

    // The surface only adds elevation. The content and all batch actions come from batchBarLayout,
    // which shares the same flags.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        tonalElevation = 4.dp,
        shadowElevation = 10.dp,
    ) {
        batchBarLayout(selectedIds, scope, reviewManager, state, inFlight, batchFailed, showDeleteConfirm)
    }
}

// Runs one batch action on the selected ids; ignored while another batch is still running.
private fun submitBatch(
    list: List<String>,
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    partialFailure: MutableState<Boolean>,
    state: FramePhotoManagementState,
    manager: FrameReviewManager,
    action: FramePhotoManagementBatchAction,
) {
    // Also returns early on an empty list, so no coroutine is launched and the flags stay as they
    // were.
    if (batchFlag(submitting) || list.isEmpty()) return
    // The ids are copied so that the coroutine works on the list as it was when the button was
    // tapped.
    val targets = list.toList()
    // Both flags are set on the calling thread before launching. A second tap before the coroutine
    // starts therefore already sees submitting as true and returns early.
    setBatchFlag(submitting, true)
    setBatchFlag(partialFailure, false)
    scope.launch {
        // The per-item manager calls are blocking calls, so the whole loop runs on the IO
        // dispatcher and only its Boolean result comes back.
        val succeeded = withContext(Dispatchers.IO) {
            runBatchAction(targets, action, manager)
        }
        // On failure the selection is kept so the user can retry. The targets that were handled
        // before the failure stay changed.
        setBatchFlag(partialFailure, !succeeded)
        if (succeeded) {
            state.clearSelection()
        }
        // submitting is cleared last, so the buttons enable again only after the failure text and
        // selection have been updated.
        setBatchFlag(submitting, false)
    }
}

/**
 * These helpers are thin reads and writes of a MutableState<Boolean>. They are used by the batch
 * bar composables and submitBatch.
 */
private fun batchFlag(state: MutableState<Boolean>): Boolean = state.value
private fun failureFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setBatchFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Two composables of the batch bar: a text button that resets a flag while no batch is
// running, and the row of batch actions with its progress and partial-failure text.
@Composable
private fun clearSelectionButton(busy: MutableState<Boolean>, submitting: MutableState<Boolean>) {
    // The button is enabled only while the busy flag is false, and its click writes false to the
    // submitting flag.
    TextButton(
        onClick = { setBatchFlag(submitting, false) },
        enabled = !batchFlag(busy)
    ) {
        ComposableSingletonsFramePhotoManagementUi.lambdaClearSelection(this)
    }
}

@Composable
private fun batchBarLayout(
    list: List<String>,
    scope: CoroutineScope,
    manager: FrameReviewManager,
    state: FramePhotoManagementState,
    submitting: MutableState<Boolean>,
    partialFailure: MutableState<Boolean>,
    showConfirm: MutableState<Boolean>
) {
    // Everything in the bar is disabled by the same submitting flag, so the hide/restore button
    // and the delete button can't start a second batch while one is running.
    Column(
        modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.bpf_c5d2_selected_count, list.size),
                modifier = Modifier.weight(1f)
            )
            // The action follows the filter. Under HIDDEN the batch restores the selected items;
            // under ALL it hides them.
            Button(
                onClick = {
                    val act = if (state.filter == FramePhotoManagementFilter.HIDDEN) {
                        FramePhotoManagementBatchAction.RESTORE
                    } else {
                        FramePhotoManagementBatchAction.HIDE
                    }
                    submitBatch(list, scope, submitting, partialFailure, state, manager, act)
                },
                enabled = !batchFlag(submitting) && list.isNotEmpty()
            ) {
                Text(
                    stringResource(
                        if (state.filter == FramePhotoManagementFilter.HIDDEN) {
                            R.string.bpf_c5e3_batch_restore
                        } else {
                            R.string.bpf_c5e3_batch_hide
                        }
                    )
                )
            }
            // Delete does not run here. It only opens the confirmation dialog in
            // FramePhotoManagementBatchBar, which then calls submitBatch with DELETE.
            TextButton(
                onClick = { setBatchFlag(showConfirm, true) },
                enabled = !batchFlag(submitting) && list.isNotEmpty()
            ) {
                ComposableSingletonsFramePhotoManagementUi.lambdaBatchDeleteAction(this)
            }
            // The spinner shows for exactly as long as submitBatch's coroutine holds submitting at
            // true.
            if (batchFlag(submitting)) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
        }
        // The failure text stays until the next batch starts, because submitBatch resets
        // partialFailure only when it begins a run.
        if (failureFlag(partialFailure)) {
            Text(
                text = stringResource(R.string.bpf_c5d2_batch_partial_failure),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }
}

/**
 * One grid cell. In selection mode, tapping the card toggles the item's selection; outside
 * selection mode, it opens the details.
 */
@Composable
fun ManagedReviewGridTile(
    item: InboxMediaItem,
    state: FramePhotoManagementState,
    onOpenDetails: () -> Unit,
) {
    // A missing key and a stored false both read as not selected. The code here removes keys
    // instead of storing false.
    val selected = state.selectedIds[item.mediaId] == true
    Card(
        modifier = Modifier.fillMaxWidth().clickable {
            if (state.selectionMode) {
                // Removing the key, rather than writing false, keeps the map holding only selected
                // ids.
                if (selected) state.selectedIds.remove(item.mediaId) else state.selectedIds[item.mediaId] = true
            } else {
                onOpenDetails()
            }
        },
    ) {
        Column {
            Box {
                // Thumbnails are requested at 420 px. The play overlay is hidden in selection mode
                // so that it does not compete with the checkbox.
                FrameManagementPreview(
                    item = item,
                    targetPx = 420,
                    modifier = Modifier.fillMaxWidth().aspectRatio(1f),
                    showVideoPlayOverlay = !state.selectionMode && isVideoMedia(item),
                )
                if (state.selectionMode) {
                    // The checkbox and the card click both write to selectedIds. Either one keeps
                    // the other in step, because both read the same map entry.
                    Checkbox(
                        checked = selected,
                        onCheckedChange = { checked ->
                            if (checked) {
                                state.selectedIds[item.mediaId] = true
                            } else {
                                state.selectedIds.remove(item.mediaId)
                            }
                        },
                        modifier = Modifier.align(Alignment.TopEnd),
                    )
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 7.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    item.displayName,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The status line is left out in selection mode, where the tile shows only the
                // name under the preview.
                if (!state.selectionMode) {
                    Text(frameStatusLabel(item.status), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}

/**
 * Every piece of dialog and note state is remembered with item.mediaId as the key. If this card is
 * reused for a different item, all of that state starts fresh.
 */
@Composable
fun ManagedReviewCard(
    item: InboxMediaItem,
    state: FramePhotoManagementState,
    reviewManager: FrameReviewManager,
    organizationRepository: PhotoOrganizationRepository,
) {
    val showNoteDialog = remember(item.mediaId) { mutableStateOf(false) }
    val showNoteEditor = remember(item.mediaId) { mutableStateOf(false) }
    val showVideo = remember(item.mediaId) { mutableStateOf(false) }
    val showReviewSheet = remember(item.mediaId) { mutableStateOf(false) }
    val showDeleteConfirm = remember(item.mediaId) { mutableStateOf(false) }
    val loadedNote = remember(item.mediaId) { mutableStateOf<String?>(null) }
    val noteDraft = remember(item.mediaId) { mutableStateOf("") }
    val noteSaveFailed = remember(item.mediaId) { mutableStateOf(false) }
    val saving = remember(item.mediaId) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // generation is a state flow on the repository's companion object. When it changes, the note
    // for this card is loaded again.
    val organizationGeneration by PhotoOrganizationRepository.generation.collectAsState()

    // Reload the note whenever the item or the organization data changes.
    LaunchedEffect(item.mediaId, organizationGeneration) {
        // The note is read off the main thread. Null means the item has no note.
        loadedNote.value = withContext(Dispatchers.IO) { loadPhotoNote(organizationRepository, item) }
    }

    // The video dialog is opened by tapping the preview in ManagedReviewCardContent. Closing it
    // only resets this flag.
    if (showVideo.value) {
        FrameVideoPlayerDialog(
            item = item,
            onClose = { showVideo.value = false },
        )
    }

    // The note dialog has two modes, switched by showNoteEditor: viewing the loaded note, and
    // editing noteDraft. Dismissing the dialog is blocked while a save is running.
    if (showNoteDialog.value) {
        AlertDialog(
            onDismissRequest = { if (!saving.value) showNoteDialog.value = false },
            title = ComposableSingletonsFramePhotoManagementUi.lambdaPhotoNote,
            text = {
                if (showNoteEditor.value) {
                    reviewContent(noteDraft, saving, noteSaveFailed)
                } else {
                    // A null note shows the placeholder content. A blank but non-null note is
                    // shown as it stands.
                    loadedNote.value?.let { Text(it) } ?: ComposableSingletonsFramePhotoManagementUi.lambdaPhotoNoteOptional()
                }
            },
            confirmButton = {
                if (showNoteEditor.value) {
                    saveButton(item, noteDraft, saving, noteSaveFailed, showNoteEditor, loadedNote, organizationRepository, scope)
                } else {
                    TextButton(onClick = { showNoteEditor.value = true }) {
                        // The label picks "add" when the loaded note is null or blank, and "edit"
                        // otherwise.
                        Text(stringResource(if (loadedNote.value.isNullOrBlank()) R.string.bpf_v1_2_add_photo_note else R.string.bpf_v1_2_edit_photo_note))
                    }
                }
            },
            dismissButton = {
                if (showNoteEditor.value) {
                    closeButton(showNoteEditor, saving)
                } else {
                    TextButton(onClick = { showNoteDialog.value = false }) { ComposableSingletonsFramePhotoManagementUi.lambdaClose(this) }
                }
            },
        )
    }

    // The review sheet can open the delete confirmation below. It does this by setting
    // showDeleteConfirm and closing itself.
    if (showReviewSheet.value) {
        FrameReviewSheet(item, organizationRepository, showReviewSheet, showDeleteConfirm)
    }

    // Confirming here calls the non-blocking deleteFromFrame for this one item, unlike the batch
    // delete.
    if (showDeleteConfirm.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm.value = false },
            title = ComposableSingletonsFramePhotoManagementUi.lambdaDeleteConfirmTitle,
            text = ComposableSingletonsFramePhotoManagementUi.lambdaDeleteConfirmBody,
            confirmButton = { deleteButton(showDeleteConfirm, reviewManager, item) },
            dismissButton = { dismissDeleteButton(showDeleteConfirm) },
        )
    }

    // The card body receives the same MutableState objects, so its buttons open the dialogs
    // declared above.
    Card(modifier = Modifier.fillMaxWidth()) {
        ManagedReviewCardContent(
            item, state, showVideo, loadedNote, reviewManager, noteDraft, showNoteEditor, showNoteDialog, showReviewSheet, saving,
        )
    }
}

// The "review" sheet: the photo's albums, and deleting it from the frame.
@Composable
private fun FrameReviewSheet(
    item: InboxMediaItem,
    repository: PhotoOrganizationRepository,
    visible: MutableState<Boolean>,
    deleteConfirmVisible: MutableState<Boolean>,
) {
    // Album data is loaded once per mediaId. chosen holds local checkbox edits, and the repository
    // is written only when the confirm button is tapped.
    val scope = rememberCoroutineScope()
    val albums = remember(item.mediaId) { mutableStateOf(emptyList<FrameAlbum>()) }
    val chosen = remember(item.mediaId) { mutableStateOf(emptySet<String>()) }
    val failed = remember(item.mediaId) { mutableStateOf(false) }
    // Both album lists are read on the IO dispatcher. Until they arrive, the sheet shows just the
    // item name and the delete button.
    LaunchedEffect(item.mediaId) {
        withContext(Dispatchers.IO) {
            albums.value = repository.listAlbums()
            chosen.value = repository.listAlbumsForPhoto(item.mediaId).map { it.albumId }.toSet()
        }
    }
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = chooseAlbumsTitleText,
        text = {
            Column {
                Text(item.displayName, style = MaterialTheme.typography.bodySmall)
                albums.value.forEach { album ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = album.albumId in chosen.value,
                            onCheckedChange = { checked ->
                                chosen.value = if (checked) chosen.value + album.albumId else chosen.value - album.albumId
                            },
                        )
                        Text(album.name)
                    }
                }
                if (failed.value) Text(stringResource(R.string.bpf_c5e1_album_action_failed))
                // The confirmation dialog is opened and the sheet closed in the same click, so the
                // two dialogs never show at the same time.
                TextButton(onClick = { deleteConfirmVisible.value = true; visible.value = false }) {
                    ComposableSingletonsFramePhotoManagementUi.lambdaDelete(this)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val target = chosen.value
                scope.launch {
                    val succeeded = withContext(Dispatchers.IO) {
                        runMutationSucceeded {
                            // Membership is read again at apply time, and only the differences are
                            // written. For example, with current {a, b} and target {b, c}, the
                            // code adds c and removes a.
                            val current = repository.listAlbumsForPhoto(item.mediaId).map { it.albumId }.toSet()
                            (target - current).forEach { repository.addPhotoToAlbum(item.mediaId, it) }
                            (current - target).forEach { repository.removePhotoFromAlbum(item.mediaId, it) }
                        }
                    }
                    // On failure the sheet stays open with the error text. Changes made before the
                    // failing call are not rolled back.
                    failed.value = !succeeded
                    if (succeeded) visible.value = false
                }
            }, content = applyAlbumMembershipText)
        },
        dismissButton = { TextButton(onClick = { visible.value = false }, content = chooseAlbumsCancelText) },
    )
}

// Confirms removal: closes the confirmation dialog, then deletes the item from the frame.
@Composable
private fun deleteButton(
    confirmDeleteVisible: MutableState<Boolean>,
    manager: FrameReviewManager,
    item: InboxMediaItem,
) {
    // The dialog is closed before the delete is requested. deleteFromFrame is not awaited here, so
    // the item disappears only when the manager's data changes.
    TextButton(onClick = {
        confirmDeleteVisible.value = false
        manager.deleteFromFrame(item.mediaId)
    }) { ComposableSingletonsFramePhotoManagementUi.lambdaDeleteConfirmAction(this) }
}

@Composable
private fun dismissDeleteButton(confirmDeleteVisible: MutableState<Boolean>) {
    TextButton(onClick = { confirmDeleteVisible.value = false }) {
        ComposableSingletonsFramePhotoManagementUi.lambdaCancelDelete(this)
    }
}

/**
 * The note editor: a hint, and a text field bound directly to the draft state. The field is
 * disabled while a save runs, so the draft can't change mid-save.
 */
@Composable
internal fun reviewContent(
    noteText: MutableState<String>,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) = Column(verticalArrangement = Arrangement.spacedBy(BpfV31Tokens.Space.form)) {
    Text(
        stringResource(R.string.bpf_v1_2_photo_story_hint),
        style = MaterialTheme.typography.bodySmall,
    )
    OutlinedTextField(
        value = noteText.value,
        onValueChange = { noteText.value = it },
        label = { Text(stringResource(R.string.bpf_v1_2_photo_note_label)) },
        enabled = !saving.value,
        maxLines = 6,
        minLines = 3,
    )
    if (failed.value) Text(
        stringResource(R.string.bpf_v1_2_note_action_failed),
    )
}

/**
 * The button sets saving and clears the failure flag synchronously. It is disabled until
 * saveManagedReviewNote resets saving, so only one save runs at a time from this button.
 */
@Composable
private fun saveButton(
    item: InboxMediaItem,
    noteText: MutableState<String>,
    saving: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    editorVisible: MutableState<Boolean>,
    noteValue: MutableState<String?>,
    repository: PhotoOrganizationRepository,
    scope: CoroutineScope,
) {
    TextButton(onClick = {
        saving.value = true
        failed.value = false
        scope.launch {
            saveManagedReviewNote(repository, item, noteText, failed, noteValue, editorVisible, saving)
        }
    }, enabled = !saving.value) { ComposableSingletonsFramePhotoManagementUi.lambdaSaveNote(this) }
}

@Composable
private fun closeButton(editorVisible: MutableState<Boolean>, saving: MutableState<Boolean>) {
    // Leaves the editor without touching noteDraft. The draft is refilled from the loaded note
    // only when the note dialog is opened again from the card.
    TextButton(onClick = { editorVisible.value = false }, enabled = !saving.value) {
        ComposableSingletonsFramePhotoManagementUi.lambdaCancelEdit(this)
    }
}

/**
 * Spacing token used by reviewContent for the gap between form rows.
 */
private object BpfV31Tokens {
    object Space {
        val form = 8.dp
    }
}

// Body of the review card: the preview, the status and note texts, and either the
// selection checkbox row or the hide, note and review buttons.
@Composable
private fun ColumnScope.ManagedReviewCardContent(
    item: InboxMediaItem,
    state: FramePhotoManagementState,
    videoDialogOpen: MutableState<Boolean>,
    noteText: MutableState<String?>,
    manager: FrameReviewManager,
    noteDraft: MutableState<String>,
    noteEditing: MutableState<Boolean>,
    noteDialogOpen: MutableState<Boolean>,
    reviewSheetOpen: MutableState<Boolean>,
    noteSaving: MutableState<Boolean>
) {
    // Previews are requested at 720 px and shown at 4:3. Only video items outside selection mode
    // get a click that opens the player.
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FrameManagementPreview(
            item,
            720,
            Modifier.fillMaxWidth().aspectRatio(4f / 3f)
                .then(if (!state.selectionMode && isVideoMedia(item)) Modifier.clickable { videoDialogOpen.value = true } else Modifier),
            !state.selectionMode && isVideoMedia(item)
        )
        Text(frameStatusLabel(item.status), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(item.displayName, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The note preview appears only for a non-null, non-blank note. It reads the same state
        // that the note dialog updates after a save.
        noteText.value
            ?.takeIf { it.isNotBlank() }
            ?.let { Text(stringResource(R.string.bpf_v1_2_photo_note_preview, it), style = MaterialTheme.typography.bodySmall, maxLines = 4) }
        if (state.selectionMode) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Same rule as the grid tile: a checked box stores true, and an unchecked one
                // removes the key.
                val checked = state.selectedIds[item.mediaId] == true
                Checkbox(checked = checked, onCheckedChange = { isChecked ->
                    if (isChecked) state.selectedIds[item.mediaId] = true else state.selectedIds.remove(item.mediaId)
                })
                Text(stringResource(R.string.bpf_c5d2_select_photo))
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A single button toggles visibility. Hidden items call showPhoto, and all others
                // call hidePhoto. Both calls are fire-and-forget, so the label changes once the
                // item's status updates.
                TextButton(
                    onClick = {
                        if (FrameMediaStatus.isHidden(item.status)) {
                            manager.showPhoto(item.mediaId)
                        } else {
                            manager.hidePhoto(item.mediaId)
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        stringResource(
                            if (FrameMediaStatus.isHidden(item.status)) {
                                R.string.bpf_c5e3_restore_photo
                            } else {
                                R.string.bpf_c5e3_hide_photo
                            }
                        )
                    )
                }
                TextButton(
                    onClick = {
                        noteDraft.value = noteText.value.orEmpty()
                        noteEditing.value = false
                        noteDialogOpen.value = true
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !noteSaving.value
                ) {
                    Text(
                        stringResource(
                            if (noteText.value.orEmpty().isBlank()) {
                                R.string.bpf_v1_2_add_photo_note
                            } else {
                                R.string.bpf_v1_2_edit_photo_note
                            }
                        )
                    )
                }
                // Opens FrameReviewSheet through ManagedReviewCard, which owns that flag.
                TextButton(onClick = { reviewSheetOpen.value = true }, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.bpf_c5e3_review_photo))
                }
            }
        }
    }
}

@Composable
private fun FrameManagementFilterButton(
    text: String,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The selected filter is marked only by a bullet prefix on its label.
    TextButton(onClick = onClick) {
        Text(if (selected) "• $text" else text)
    }
}

/** 프레임 관리 화면 미디어 미리보기 */
@Composable
fun FrameManagementPreview(
    item: InboxMediaItem,
    targetPx: Int,
    modifier: Modifier,
    showVideoPlayOverlay: Boolean = false
) {
    // The context and the item are captured by the effect below. loadFrameThumbnail runs on IO,
    // and its result, including null, replaces the bitmap.
    val context = LocalContext.current
    val key = item.mediaUri
    // Keyed on the media URI, so a new URI clears the old bitmap and the spinner shows until the
    // new one loads.
    val bitmap = remember(key) { mutableStateOf<ImageBitmap?>(null) }

    // Reloads when the URI or the requested size changes. A null result leaves the spinner showing
    // for as long as the bitmap stays null.
    LaunchedEffect(key, targetPx) {
        bitmap.value = withContext(Dispatchers.IO) {
            loadFrameThumbnail(context, item, targetPx)
        }
    }

    Box(modifier, contentAlignment = Alignment.Center) {
        val frameBitmap = bitmap.value
        if (frameBitmap != null) {
            Image(
                bitmap = frameBitmap,
                contentDescription = item.displayName,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                strokeWidth = 2.dp
            )
        }
        // The play badge is drawn only over a loaded bitmap, never over the spinner.
        if (showVideoPlayOverlay && frameBitmap != null) {
            Box(
                modifier = Modifier
                    .size(38.dp)
                    .background(Color.Black.copy(alpha = 0.32f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Text("▶", color = Color.White, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * An item counts as video if its MIME type starts with "video/" in any case, or its lowercased
 * name ends in one of the listed extensions. For example, "Clip.MOV" with MIME
 * "application/octet-stream" is treated as video.
 */
internal fun isVideoMedia(item: InboxMediaItem): Boolean {
    return item.mimeType.startsWith("video/", ignoreCase = true) ||
        item.displayName.lowercase().let {
            it.endsWith(".mp4") ||
                it.endsWith(".mov") ||
                it.endsWith(".m4v") ||
                it.endsWith(".3gp") ||
                it.endsWith(".webm") ||
                it.endsWith(".mkv")
        }
}

@Composable
fun FrameVideoPlayerDialog(
    item: InboxMediaItem,
    onClose: () -> Unit,
) {
    // All state is keyed on item.mediaId, so opening the dialog for another item starts from
    // unprepared, hidden and 16:9 again.
    val isPrepared = remember(item.mediaId) { mutableStateOf(false) }
    val isReady = remember(item.mediaId) { mutableStateOf(false) }
    val isUnsupported = remember(item.mediaId) { mutableStateOf(false) }
    val aspectRatio = remember(item.mediaId) { mutableFloatStateOf(16f / 9f) }
    val isPlaying = remember(item.mediaId) { mutableStateOf(false) }
    val videoView = remember(item.mediaId) { mutableStateOf<VideoView?>(null) }

    // When the dialog leaves composition or the mediaId changes, the disposer stops whatever
    // VideoView was stored for the item.
    DisposableEffect(item.mediaId) { VideoPlayerDisposer(videoView) }

    // Keeps the player and the screen-on flag in step with the playing state once the video is prepared.
    LaunchedEffect(isPlaying.value, isPrepared.value) {
        // The view is null until the AndroidView factory has run, so early runs of this effect do
        // nothing.
        val view = videoView.value ?: return@LaunchedEffect
        // start and pause are not called before the prepared callback, which starts playback
        // itself.
        if (!isPrepared.value) return@LaunchedEffect
        if (isPlaying.value) {
            view.start()
            view.keepScreenOn = true
        } else {
            view.pause()
            view.keepScreenOn = false
        }
    }

    // usePlatformDefaultWidth is false so the dialog content can fill the screen. Back presses and
    // outside taps both call onClose.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The thumbnail fills the dialog behind a dark scrim. It stays visible while the
            // VideoView is hidden and loading.
            FrameManagementPreview(
                item,
                720,
                Modifier.fillMaxSize(),
            )
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.66f)),
            )

            if (!isUnsupported.value) {
                // The keys are the remembered state objects, the onClose callback and the item.
                // The factory is rebuilt when any of these changes, though AndroidView calls its
                // factory only when creating the view.
                val factory = remember(isPrepared, isReady, aspectRatio, isPlaying, onClose, isUnsupported, item) {
                    { context: Context ->
                        VideoView(context).apply {
                            // On prepare, the aspect ratio is taken from the player. For example,
                            // 1920x1080 gives about 1.78; a zero dimension keeps the 16:9 default.
                            // Playback is then started directly and the view revealed.
                            setOnPreparedListener { player ->
                                isPrepared.value = true
                                player.videoWidth.takeIf { it > 0 && player.videoHeight > 0 }?.let {
                                    aspectRatio.floatValue = it.toFloat() / player.videoHeight.toFloat()
                                }
                                isPlaying.value = true
                                start()
                                isReady.value = true
                            }
                            // When playback completes, the dialog closes rather than showing a
                            // replay state.
                            setOnCompletionListener {
                                isPlaying.value = false
                                isReady.value = true
                                onClose()
                            }
                            setOnErrorListener { _, _, _ ->
                                isPrepared.value = false
                                isReady.value = false
                                // Returning true marks the error as handled for VideoView.
                                // Setting isUnsupported drops the player from composition and
                                // shows the message in its place.
                                true.also { isUnsupported.value = true }
                            }
                            // The view is stored in state so that the playing effect and the
                            // disposer can reach it. isPlaying starts false until the prepared
                            // callback sets it.
                            setVideoURI(Uri.parse(item.mediaUri))
                            setVideoViewState(videoView, this)
                            isPlaying.value = false
                        }
                    }
                }
                // Hidden until the video is ready so the preview behind stays visible
                val modifier = Modifier
                    .fillMaxWidth(0.94f)
                    .aspectRatio(aspectRatio.floatValue)
                    .graphicsLayer {
                        // Alpha is read inside graphicsLayer, so a change in readiness redraws the
                        // layer without re-laying out the view.
                        alpha = if (isReady.value) 1f else 0f
                    }
                // The player box is 94% of the width, with its height derived from the aspect
                // ratio. A ratio update after prepare resizes it.
                AndroidView(factory = factory, modifier = modifier)
                if (!isReady.value) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                    )
                }
            } else {
                // After an error, the player is replaced by a two-line message. There is no retry,
                // and closing is the only way out.
                Column(
                    modifier = Modifier.padding(28.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = stringResource(R.string.bpf_v1_5e3_video_saved_title),
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Text(
                        text = stringResource(R.string.bpf_v1_5e3_video_unsupported_body),
                        color = Color.White.copy(alpha = 0.82f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }

            // The play/pause control only flips isPlaying. The LaunchedEffect above then calls
            // start or pause and updates keepScreenOn.
            if (!isUnsupported.value && isReady.value) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 24.dp),
                    shape = MaterialTheme.shapes.extraLarge,
                    color = Color.Black.copy(alpha = 0.52f),
                ) {
                    TextButton(
                        onClick = {
                            val nextPlaying = !isPlaying.value
                            isPlaying.value = nextPlaying
                        },
                    ) {
                        Text(
                            text = stringResource(
                                if (isPlaying.value) R.string.bpf_frame_pause else R.string.bpf_frame_play,
                            ),
                            color = Color.White,
                        )
                    }
                }
            }
            // The close button is always shown, in both the playing state and the unsupported
            // state.
            TextButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(18.dp),
            ) {
                Text(stringResource(R.string.bpf_v1_1_6_close), color = Color.White)
            }
            if (!isUnsupported.value) {
                Text(
                    text = stringResource(R.string.bpf_v1_5e3_video_controls_hint),
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(20.dp),
                    color = Color.White.copy(alpha = 0.72f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Returned from DisposableEffect. Disposal clears keepScreenOn and stops playback, and does
 * nothing if no view was ever stored.
 */
internal class VideoPlayerDisposer(
    private val videoViewState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        videoViewState.value?.run {
            keepScreenOn = false
            stopPlayback()
        }
    }
}

/**
 * Builds a VideoView with the same state wiring as the dialog's factory. The difference is that,
 * once prepared, it starts or pauses according to the requested playing state instead of always
 * starting.
 */
internal fun createVideoView(
    item: InboxMediaItem,
    videoViewState: MutableState<VideoView?>,
    preparedState: MutableState<Boolean>,
    aspectState: MutableFloatState,
    playingState: MutableState<Boolean>,
    onCompletion: () -> Unit,
    errorState: MutableState<Boolean>,
    context: Context
): VideoView {
    return VideoView(context).apply {
        // The view is stored before the listeners and URI are set, so it is reachable even if
        // preparation never completes.
        setVideoViewState(videoViewState, this)
        setOnPreparedListener { player ->
            setPreparedFlag(preparedState, true)
            if (player.videoWidth > 0 && player.videoHeight > 0) {
                setAspectRatio(aspectState, player.videoWidth.toFloat() / player.videoHeight)
            }
            // Looping is turned off so that the completion listener fires at the end.
            player.isLooping = false
            if (isPlayingRequested(playingState)) {
                setKeepScreenOn(true)
                start()
            } else {
                setKeepScreenOn(false)
                pause()
            }
        }
        setOnCompletionListener {
            setKeepScreenOn(false)
            onCompletion()
        }
        // On error, the screen-on flag is cleared, the failure flag is set, and what and extra are
        // logged with the media id and MIME type. Returning true stops VideoView from showing its
        // own error dialog.
        setOnErrorListener { _, what, extra ->
            setKeepScreenOn(false)
            setFailedFlag(errorState, true)
            Log.w(
                "BPFVideoPlayer",
                "video playback failed: mediaId=${item.mediaId}, mime=${item.mimeType}, what=$what, extra=$extra"
            )
            true
        }
        setVideoURI(Uri.parse(item.mediaUri))
    }
}

/**
 * Any status that isHidden does not match gets the visible label, including a status that
 * isVisible also rejects.
 */
@Composable
private fun frameStatusLabel(s: String): String =
    if (FrameMediaStatus.isHidden(s)) stringResource(R.string.bpf_c5e3_status_hidden) else stringResource(R.string.bpf_c5e3_status_visible)

/**
 * Plain state setters and getters. They have no logic beyond writing or reading the value.
 */
internal fun setTextState(state: MutableState<String>, s: String) {
    state.value = s
}
private fun setDraftState(state: MutableState<String>, s: String) {
    state.value = s
}
private fun currentCount(state: State<Int>): Int = state.value
private fun setPreviewBitmap(state: MutableState<ImageBitmap?>, bitmap: ImageBitmap?) {
    state.value = bitmap
}
private fun setAspectRatio(state: MutableFloatState, f: Float) {
    state.floatValue = f
}
private fun setPreparedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun setFailedFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun isPlayingRequested(state: MutableState<Boolean>): Boolean = state.value
private fun setVideoViewState(state: MutableState<VideoView?>, view: VideoView?) {
    state.value = view
}

/**
 * Compose snapshot state shared by the management screen. Writes to filter, selectionMode or
 * selectedIds recompose every reader.
 */
class FramePhotoManagementState {
    var filter by mutableStateOf(FramePhotoManagementFilter.ALL)
    var selectionMode by mutableStateOf(false)
    /**
     * A key with the value true means the item is selected. The composables here remove keys
     * rather than store false, though the readers treat false as unselected too.
     */
    val selectedIds = mutableStateMapOf<String, Boolean>()

    /**
     * ALL keeps only visible items, and HIDDEN only hidden ones. An item matching neither check
     * appears under no filter.
     */
    fun filtered(items: List<InboxMediaItem>): List<InboxMediaItem> {
        return items.filter { item ->
            when (filter) {
                FramePhotoManagementFilter.ALL -> FrameMediaStatus.isVisible(item.status)
                FramePhotoManagementFilter.HIDDEN -> FrameMediaStatus.isHidden(item.status)
            }
        }
    }

    /**
     * Empties the map but leaves selectionMode and filter unchanged.
     */
    fun clearSelection() {
        selectedIds.clear()
    }
}

enum class FramePhotoManagementFilter {
    ALL,
    HIDDEN,
}

/**
 * The actions a batch can apply. The batch bar picks HIDE or RESTORE from the filter, and DELETE
 * only after confirmation.
 */
private enum class FramePhotoManagementBatchAction {
    HIDE,
    RESTORE,
    DELETE
}

// Stops at the first target the action can't be applied to and reports failure.
private fun runBatchAction(
    targets: List<String>,
    action: FramePhotoManagementBatchAction,
    manager: FrameReviewManager,
): Boolean {
    // The targets are processed in order. For example, with [a, b, c] where b fails, a stays
    // changed, c is never tried, and the result is false.
    return runCatching {
        targets.forEach { mediaId ->
            val changed = when (action) {
                // The hide and show calls signal failure with null, and delete with false. Each is
                // turned into a Boolean, and require then throws on a failed target.
                FramePhotoManagementBatchAction.HIDE -> manager.hidePhotoNow(mediaId) != null
                FramePhotoManagementBatchAction.RESTORE -> manager.showPhotoNow(mediaId) != null
                FramePhotoManagementBatchAction.DELETE -> manager.deleteFromFrameNow(mediaId)
            }
            // The exception thrown by require, or any exception from the manager, is caught by
            // runCatching and becomes a false result.
            require(changed)
        }
    }.isSuccess
}

internal suspend fun saveManagedReviewNote(
    repository: PhotoOrganizationRepository,
    item: InboxMediaItem,
    noteDraft: MutableState<String>,
    noteSaveFailed: MutableState<Boolean>,
    noteValue: MutableState<String?>,
    showNoteEditor: MutableState<Boolean>,
    noteSaving: MutableState<Boolean>,
) {
    // updatePhotoNote runs on the IO dispatcher. A null metadata result means the save failed.
    val metadata = withContext(Dispatchers.IO) {
        updatePhotoNote(
            repository = repository,
            item = item,
            noteDraft = noteDraft,
        )
    }
    // On failure the editor stays open with the draft intact. On success, the displayed note is
    // taken from the returned metadata and the editor switches back to view mode.
    if (metadata == null) {
        noteSaveFailed.value = true
    } else {
        noteValue.value = metadata.note
        showNoteEditor.value = false
    }
    // saving is cleared in both outcomes, which re-enables the save, cancel and text field.
    noteSaving.value = false
}

/**
 * Runs the block and reports only whether it completed without throwing. Any exception becomes
 * false.
 */
internal fun launchMutationSucceeded(
    block: () -> Unit,
): Boolean = runCatching(block).isSuccess

/**
 * Used by the album sheet to turn a sequence of repository writes into one Boolean. Writes made
 * before a throw stay in place.
 */
internal fun runMutationSucceeded(
    block: () -> Unit,
): Boolean = runCatching(block).isSuccess

/**
 * Returns a method reference bound to this state instance, so invoking it later acts on the state
 * passed here.
 */
internal fun selectAllAction(
    state: FrameAlbumManagementState,
): () -> Unit = state::selectAll

internal fun selectUncategorizedAction(
    state: FrameAlbumManagementState,
): () -> Unit = state::selectUncategorized
