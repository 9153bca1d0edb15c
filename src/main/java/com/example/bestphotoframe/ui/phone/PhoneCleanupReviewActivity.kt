/*
 * Shows photos already sent to a frame as deletion candidates, split into not-seen and seen tabs,
 * and deletes the chosen ones by a route that depends on the Android version.
 * PhoneTransferredCleanupScreen loads phone photos on an IO thread and matches them against
 * transfer records through PhoneSafeCleanupPolicy. It splits the candidates by organizer keys and
 * groups the visible tab by local day into a three-column grid. The header, date headers and cells
 * all share one set of selected source keys. startDelete parks the batch in pendingDelete so the
 * launcher result or the legacy dialog can act on it, and bumping reloadToken reloads everything
 * afterwards.
 */
package com.example.bestphotoframe.ui.phone

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerPolicy
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerStore
import com.example.bestphotoframe.foundation.phone.PhoneSafeCleanupManager
import com.example.bestphotoframe.foundation.phone.PhoneSafeCleanupPolicy
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hosts the cleanup review screen for photos transferred from the phone.
 */
class PhoneCleanupReviewActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_FRAME_DEVICE_ID = "frame_device_id"

        /**
         * A null frameDeviceId is put into the intent as well; the screen then counts transfer
         * records from every frame.
         */
        fun newIntent(context: Context, frameDeviceId: String?): Intent {
            return Intent(context, PhoneCleanupReviewActivity::class.java)
                .putExtra(EXTRA_FRAME_DEVICE_ID, frameDeviceId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is null when the extra is absent, which disables the per-frame record filter
        // further down.
        val frameDeviceId = intent.getStringExtra(EXTRA_FRAME_DEVICE_ID)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    PhoneTransferredCleanupScreen(
                        frameDeviceId = frameDeviceId,
                        onClose = { finish() },
                    )
                }
            }
        }
    }
}

@Composable
fun PhoneTransferredCleanupScreen(
    frameDeviceId: String?,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // This is the total size of the volume holding filesDir, read once per composition. Any
    // failure yields 0 and negatives are clamped, and a 0 makes formatCleanupPercentDelta report
    // "0.0%".
    val totalBytes = remember {
        runCatching {
            StatFs(context.filesDir.absolutePath).totalBytes
        }.getOrDefault(0L).coerceAtLeast(0L)
    }
    // These three helpers are created once and kept for the life of this composition.
    val repository = remember { TransferHistoryRepository(context) }
    val organizerStore = remember { PhoneOrganizerStore(context) }
    val cleanupManager = remember { PhoneSafeCleanupManager(context) }
    // New record emissions recompute performedKeys and, through it, the candidate lists.
    val records by repository.records.collectAsState()
    var photos by remember { mutableStateOf<List<RecentPhoto>>(emptyList()) }
    // The initial value is read synchronously from the store. It is replaced after each reload by
    // the compact result and after the secondary action marks photos.
    var organizedKeys by remember { mutableStateOf(organizerStore.loadOrganizedKeys()) }
    // The state object itself is kept so PhoneCleanupGridItemContent can read and write it at
    // click time; selectedKeys delegates to the same state.
    val selectedKeysState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var selectedKeys by selectedKeysState
    var selectedView by remember { mutableStateOf(PhoneTransferredCleanupView.NOT_SEEN) }
    // This flag makes the automatic tab choice happen only once per composition.
    var initialViewChosen by remember { mutableStateOf(false) }
    // This value is the key of the loading effect, so incrementing it reruns the photo load.
    var reloadToken by remember { mutableStateOf(0) }
    // Holds the batch between startDelete and the system result or the legacy confirmation, which
    // both read it to know which keys to drop.
    var pendingDelete by remember { mutableStateOf<List<RecentPhoto>>(emptyList()) }
    var showLegacyDeleteConfirmation by remember { mutableStateOf(false) }
    var showMediaOwnershipDeleteConfirmation by remember { mutableStateOf(false) }
    // On RESULT_OK the deleted keys leave the selection and a reload is triggered. Any other
    // result only clears pendingDelete, so the user's selection stays as it was.
    val deleteLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            val removed = pendingDelete.map { it.sourceKey }.toSet()
            selectedKeys = selectedKeys.filterNot { it in removed }.toSet()
            pendingDelete = emptyList()
            reloadToken += 1
        } else {
            pendingDelete = emptyList()
        }
    }

    // This runs at first composition and on every reloadToken change. Photos are assigned before
    // compact is called so it receives the fresh key set, and the repository is refreshed last so
    // new records flow in through the records state.
    LaunchedEffect(reloadToken) {
        photos = withContext(Dispatchers.IO) { loadRecentPhotos(context) }
        organizedKeys = organizerStore.compact(photos.map { it.sourceKey }.toSet())
        repository.refresh()
    }
    // With frameDeviceId "A" and records from frames A and B, only A's source keys count; with
    // null, every record's key counts.
    val performedKeys = remember(records, frameDeviceId) {
        records
            .filter { frameDeviceId == null || it.frameDeviceId == frameDeviceId }
            .map { it.sourceKey }
            .toSet()
    }
    val cleanupCandidates = remember(photos, performedKeys) {
        PhoneSafeCleanupPolicy.candidates(photos, performedKeys)
    }
    // Together with seenPhotos, this partitions the candidates: each candidate lands in exactly
    // one list, depending on whether its key is organized.
    val notSeenPhotos = remember(cleanupCandidates, organizedKeys) {
        cleanupCandidates.filterNot { it.sourceKey in organizedKeys }
    }
    val seenPhotos = remember(cleanupCandidates, organizedKeys) {
        cleanupCandidates.filter { it.sourceKey in organizedKeys }
    }
    // The effect is keyed on the two counts, so it refires when they change. It only acts once
    // candidates exist, picking the not-seen tab if any unseen photo exists. For example, 0 unseen
    // and 5 seen selects SEEN. After that, initialViewChosen stops any further automatic
    // switching.
    LaunchedEffect(notSeenPhotos.size, seenPhotos.size) {
        if (!initialViewChosen && cleanupCandidates.isNotEmpty()) {
            selectedView = if (notSeenPhotos.isNotEmpty()) {
                PhoneTransferredCleanupView.NOT_SEEN
            } else {
                PhoneTransferredCleanupView.SEEN
            }
            initialViewChosen = true
        }
    }
    val visibleCandidates = when (selectedView) {
        PhoneTransferredCleanupView.NOT_SEEN -> notSeenPhotos
        PhoneTransferredCleanupView.SEEN -> seenPhotos
    }
    // Drops selected keys that are no longer visible after a tab switch, a reload or marking. For
    // example, selected {a, b} with visible {b, c} becomes {b}.
    LaunchedEffect(selectedView, visibleCandidates) {
        val visible = visibleCandidates.map { it.sourceKey }.toSet()
        selectedKeys = selectedKeys.filter { it in visible }.toSet()
    }

    // Keeps the visible order, so the delete chunk and summary follow grid order.
    val selectedPhotos = remember(visibleCandidates, selectedKeys) {
        visibleCandidates.filter { it.sourceKey in selectedKeys }
    }
    val groups = remember(visibleCandidates) { groupCleanupPhotosByDate(visibleCandidates) }
    // The isNotEmpty check is needed because all() is true on an empty list, which would otherwise
    // show "unselect all" with nothing on screen.
    val allVisibleSelected = visibleCandidates.isNotEmpty() && visibleCandidates.all { it.sourceKey in selectedKeys }
    // The delete button's count and enabled state follow this chunk from requestChunk, while the
    // summary text uses deleteSummary computed from all selected photos.
    val deleteBatch = remember(selectedPhotos) { PhoneSafeCleanupPolicy.requestChunk(selectedPhotos) }
    val deleteSummary = remember(selectedPhotos) { PhoneSafeCleanupPolicy.summary(selectedPhotos) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        val headerTitle = stringResource(R.string.bpf_d4_saved_cleanup_title)
        val subtitleText = stringResource(R.string.bpf_d4_saved_cleanup_subtitle)
        // The select toggle is hidden (null) when the tab is empty. Otherwise it switches between
        // selecting every visible key and clearing the selection.
        PhoneWorkflowHeader(
            title = headerTitle,
            subtitle = subtitleText,
            onClose = onClose,
            selectToggleLabel = if (visibleCandidates.isEmpty()) {
                null
            } else if (allVisibleSelected) {
                stringResource(R.string.bpf_d3_unselect_all)
            } else {
                stringResource(R.string.bpf_d3_select_all)
            },
            onSelectToggle = if (visibleCandidates.isEmpty()) {
                null
            } else {
                {
                    selectedKeys = if (allVisibleSelected) {
                        emptySet()
                    } else {
                        visibleCandidates.map { it.sourceKey }.toSet()
                    }
                }
            }
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Each chip switches the tab and clears the selection, so nothing selected on one tab
            // carries over to the other.
            FilterChip(
                selected = selectedView == PhoneTransferredCleanupView.NOT_SEEN,
                onClick = {
                    selectedView = PhoneTransferredCleanupView.NOT_SEEN
                    selectedKeys = emptySet()
                },
                label = {
                    Text(stringResource(R.string.bpf_d4_not_seen_tab, notSeenPhotos.size))
                },
                modifier = Modifier.weight(1f)
            )
            FilterChip(
                selected = selectedView == PhoneTransferredCleanupView.SEEN,
                onClick = {
                    selectedView = PhoneTransferredCleanupView.SEEN
                    selectedKeys = emptySet()
                },
                label = {
                    Text(stringResource(R.string.bpf_d4_seen_tab, seenPhotos.size))
                },
                modifier = Modifier.weight(1f)
            )
        }

        // Each tab has its own empty-state message.
        if (visibleCandidates.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center
            ) { Text(
                stringResource(
                    if (selectedView == PhoneTransferredCleanupView.NOT_SEEN) {
                        R.string.bpf_d4_not_seen_empty
                    } else {
                        R.string.bpf_d4_seen_empty
                    }
                )
            ) }
        } else {
            // For each date group, the grid emits one full-width header item followed by one
            // single-span cell per photo.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                groups.forEach { group ->
                    item(
                        key = "saved-cleanup-date-" + group.key,
                        span = { GridItemSpan(maxLineSpan) }
                    ) {
                        CleanupDateHeader(
                            label = group.label,
                            photos = group.photos,
                            selectedKeys = selectedKeys,
                            onSelectedKeysChanged = { selectedKeys = it }
                        )
                    }
                    // The cell renderer gets the shared state object rather than the current set,
                    // so toggles write to the same selection the header reads.
                    val cell = PhoneCleanupGridItemContent(group.photos, selectedKeysState)
                    // Cells are keyed by sourceKey, and every cell shares the null content type
                    // returned by PhoneCleanupGridNoKey.
                    items(
                        count = group.photos.size,
                        key = PhoneCleanupGridKeyAt({ it.sourceKey }, group.photos),
                        span = PhoneCleanupGridSpanAt({ _, _ -> GridItemSpan(1) }, group.photos),
                        contentType = PhoneCleanupGridContentTypeAt(PhoneCleanupGridNoKey, group.photos)
                    ) { index -> cell.invoke(this, index) }
                }
            }
        }

        // The summary shows the selected count and the selected bytes as a share of totalBytes.
        PhoneFixedActionBar(
            summary = stringResource(
                R.string.bpf_d4_selected_summary,
                deleteSummary.count,
                formatCleanupPercentDelta(deleteSummary.bytes, totalBytes)
            ),
            actionLabel = stringResource(R.string.bpf_d4_delete_selected, deleteBatch.size),
            enabled = deleteBatch.isNotEmpty(),
            onAction = {
                startDelete(
                    deleteBatch,
                    cleanupManager,
                    deleteLauncher,
                    { pendingDelete = it },
                    { showLegacyDeleteConfirmation = it },
                    { showMediaOwnershipDeleteConfirmation = it }
                )
            },
            secondaryLabel = if (
                selectedView == PhoneTransferredCleanupView.NOT_SEEN &&
                visibleCandidates.isNotEmpty()
            ) {
                stringResource(
                    if (selectedKeys.isEmpty()) {
                        R.string.bpf_d4_keep_all_visible
                    } else {
                        R.string.bpf_d4_keep_remaining_visible
                    }
                )
            } else {
                null
            },
            secondaryEnabled = true,
            onSecondary = if (
                selectedView == PhoneTransferredCleanupView.NOT_SEEN &&
                visibleCandidates.isNotEmpty()
            ) {
                {
                    // Marks the unselected visible photos as seen.
                    if (selectedView == PhoneTransferredCleanupView.NOT_SEEN) {
                        organizerStore.markOrganized(
                            visibleCandidates
                                .map { it.sourceKey }
                                .filterNot { it in selectedKeys }
                        )
                        organizedKeys = organizerStore.loadOrganizedKeys()
                    }
                }
            } else {
                null
            }
        )
        // On API 29 only this notice is shown; both confirm and dismiss just close it, and no
        // deletion is started from it.
        if (showMediaOwnershipDeleteConfirmation) {
            AlertDialog(
                onDismissRequest = { showMediaOwnershipDeleteConfirmation = false },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showMediaOwnershipDeleteConfirmation = false
                        }
                    ) { Text(stringResource(R.string.bpf_d4_delete_selected_confirm)) }
                },
                title = {
                    Text(stringResource(R.string.bpf_d4_delete_selected_title))
                },
                text = {
                    Text(stringResource(R.string.bpf_d4_delete_selected_body))
                }
            )
        }

        // Confirming captures the removed keys before pendingDelete is cleared, deletes through
        // deleteDirectLegacy and then reloads. Dismissing or cancelling only clears pendingDelete.
        if (showLegacyDeleteConfirmation) {
            AlertDialog(
                onDismissRequest = {
                    showLegacyDeleteConfirmation = false
                    pendingDelete = emptyList()
                },
                confirmButton = {
                    TextButton(
                        onClick = {
                            showLegacyDeleteConfirmation = false
                            val removed = pendingDelete.map { it.sourceKey }.toSet()
                            cleanupManager.deleteDirectLegacy(pendingDelete)
                            selectedKeys = selectedKeys.filterNot { it in removed }.toSet()
                            pendingDelete = emptyList()
                            reloadToken += 1
                        }
                    ) { Text(stringResource(R.string.bpf_d4_legacy_delete_confirm)) }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            showLegacyDeleteConfirmation = false
                            pendingDelete = emptyList()
                        }
                    ) {
                        Text(stringResource(R.string.bpf_d4_legacy_delete_cancel))
                    }
                },
                title = {
                    Text(stringResource(R.string.bpf_d4_legacy_delete_title))
                },
                text = {
                    Text(
                        stringResource(R.string.bpf_d4_legacy_delete_body, pendingDelete.size)
                    )
                }
            )
        }
    }
}

/**
 * groupBy keeps the order in which day keys first appear and keeps photo order within each group.
 * The label comes from the first photo's seconds times 1000, so 90 seconds becomes 90000 ms,
 * formatted as a long date in the default locale.
 */
private fun groupCleanupPhotosByDate(photos: List<RecentPhoto>): List<CleanupDateGroup> {
    val formatter = DateFormat.getDateInstance(DateFormat.LONG)
    return photos
        .groupBy { PhoneOrganizerPolicy.localDayKey(it.dateAddedEpochSeconds) }
        .map { (key, group) ->
            CleanupDateGroup(
                key = key,
                label = formatter.format(Date(group.first().dateAddedEpochSeconds * 1000L)),
                photos = group
            )
        }
}

/**
 * Toggles a whole date group. For example, with group {a, b} and selection {a, c}, not all are
 * selected, so pressing gives {a, b, c}; pressing again removes the group and leaves {c}.
 * allSelected requires a non-empty group.
 */
@Composable
private fun CleanupDateHeader(
    label: String,
    photos: List<RecentPhoto>,
    selectedKeys: Set<String>,
    onSelectedKeysChanged: (Set<String>) -> Unit
) {
    val groupKeys = photos.map { it.sourceKey }.toSet()
    val allSelected = groupKeys.isNotEmpty() && groupKeys.all { it in selectedKeys }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text(label, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.bpf_organizer_date_count, photos.size),
                style = MaterialTheme.typography.bodySmall
            )
        }
        TextButton(
            onClick = {
                onSelectedKeysChanged(
                    selectedKeys.toMutableSet().also { selected ->
                        if (allSelected) selected.removeAll(groupKeys) else selected.addAll(groupKeys)
                    }
                )
            }
        ) {
            Text(
                stringResource(
                    if (allSelected) R.string.bpf_d3_unselect_all else R.string.bpf_d3_select_all
                )
            )
        }
    }
}

/**
 * Tapping the card and tapping the checkbox both call the same onToggle. The bottom delete badge
 * is drawn only while the cell is selected.
 */
@Composable
internal fun CleanupPhotoCell(photo: RecentPhoto, selected: Boolean, onToggle: () -> Unit) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .clickable { onToggle() }
    ) {
        androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize()) {
            CleanupPhotoThumb(photo)
            Surface(
                modifier = Modifier.align(androidx.compose.ui.Alignment.TopStart).padding(4.dp),
                shape = MaterialTheme.shapes.small,
                tonalElevation = 4.dp,
                content = ComposableSingletonsPhoneCleanupReviewActivity.savedFrameBadge
            )
            Checkbox(checked = selected, onCheckedChange = { onToggle() }, modifier = Modifier.align(androidx.compose.ui.Alignment.TopEnd))
            if (selected) {
                Surface(
                    modifier = Modifier.align(androidx.compose.ui.Alignment.BottomEnd).padding(4.dp),
                    shape = MaterialTheme.shapes.small,
                    tonalElevation = 4.dp,
                    content = ComposableSingletonsPhoneCleanupReviewActivity.deleteBadge
                )
            }
        }
    }
}

@Composable
private fun CleanupPhotoThumb(photo: RecentPhoto) {
    val context = LocalContext.current
    // The state is keyed on the uri, so a new photo resets it to null and the effect below loads
    // again.
    var bitmap by remember(photo.uri) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(photo.uri) {
        bitmap = withContext(Dispatchers.IO) { loadPhotoThumb(context, photo) }
    }

    val currentBitmap = bitmap
    // The loading text stays on screen for as long as the bitmap is null, including when loading
    // returns null.
    if (currentBitmap != null) {
        Image(
            bitmap = currentBitmap,
            contentDescription = photo.displayName,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else {
        androidx.compose.foundation.layout.Box(modifier = Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.Center) {
            Text(stringResource(R.string.bpf_batch_loading_thumb))
        }
    }
}

/**
 * Values of at least 1024³ bytes print with one decimal in GB, otherwise as whole MB. For example,
 * 1536 MiB gives "1.5 GB" and 512000 bytes gives "0 MB"; negative input counts as 0.
 */
private fun formatCleanupBytes(bytes: Long): String {
    val safeBytes = bytes.coerceAtLeast(0L).toDouble()
    return if (safeBytes >= 1024.0 * 1024.0 * 1024.0) {
        "%.1f GB".format(safeBytes / (1024.0 * 1024.0 * 1024.0))
    } else {
        "%.0f MB".format(safeBytes / (1024.0 * 1024.0))
    }
}

/**
 * For example, 1,000,000 of 1,000,000,000 bytes gives 0.1, printed as "0.1%", while 100,000 gives
 * 0.01, below 0.05, printed as "<0.1%". A zero or negative input on either side returns "0.0%".
 */
private fun formatCleanupPercentDelta(bytes: Long, totalBytes: Long): String {
    if (bytes <= 0L || totalBytes <= 0L) return "0.0%"
    val percent = bytes.toDouble() / totalBytes.toDouble() * 100.0
    return if (percent < 0.05) "<0.1%" else "%.1f%%".format(percent)
}

/**
 * An empty batch returns before any state changes. pendingDelete is set first so the launcher
 * callback or the legacy dialog can read the batch. If createSystemDeleteRequest returns null,
 * nothing is launched and pendingDelete keeps the batch.
 */
private fun startDelete(
    photos: List<RecentPhoto>,
    manager: PhoneSafeCleanupManager,
    launcher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    setPendingDelete: (List<RecentPhoto>) -> Unit,
    showLegacyDeleteConfirmation: (Boolean) -> Unit,
    showMediaOwnershipDeleteConfirmation: (Boolean) -> Unit
) {
    if (photos.isEmpty()) return
    setPendingDelete(photos)
    // API 30+: system delete request; API 28 and lower: in-app confirmation; API 29: notice dialog only.
    when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
            manager.createSystemDeleteRequest(photos)?.let { pending ->
                launcher.launch(
                    IntentSenderRequest.Builder(pending.intentSender).build()
                )
            }
        }
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> {
            showLegacyDeleteConfirmation(true)
        }
        else -> {
            // On API 29 the batch is cleared and only the notice dialog is shown.
            setPendingDelete(emptyList())
            showMediaOwnershipDeleteConfirmation(true)
        }
    }
}
