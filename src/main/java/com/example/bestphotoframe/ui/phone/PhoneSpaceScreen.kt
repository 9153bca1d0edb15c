/*
 * Shows how full the phone's storage is and offers two ways to free space by deleting photos. It
 * loads recent photos on the IO dispatcher, reads filesystem totals with StatFs, and derives the
 * quick-release candidates from the photos and the source keys of the transfer-history records. A
 * reload runs whenever the local `loadedRevision` counter or the external refresh signal changes;
 * deletions and a detected frame content reset bump that counter. Quick release keeps its targets
 * in `cleanupRequestPhotos` from the moment a request starts until the system result or the legacy
 * dialog resolves, and a positive `deletedCount` opens the result dialog. The percent and byte
 * formatters at the end of the file serve every card and dialog.
 */
package com.example.bestphotoframe.ui.phone

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.StatFs
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerPolicy
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerSession
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerStore
import com.example.bestphotoframe.foundation.phone.PhoneSafeCleanupManager
import com.example.bestphotoframe.foundation.phone.PhoneSafeCleanupPolicy
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository
import com.example.bestphotoframe.foundation.reset.PhoneFrameContentResetReconciler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Any new value from `refreshSignal` re-runs the photo and storage load. `onClose` is handed
 * unchanged to the header.
 */
@Composable
internal fun PhoneSpaceScreen(refreshSignal: StateFlow<Int>, onClose: (() -> Unit)? = null) {
    val context = LocalContext.current
    // These helpers are remembered without keys, so they survive recomposition but are rebuilt if
    // the screen leaves composition and returns.
    val transferHistoryRepository = remember { TransferHistoryRepository(context) }
    val cleanupManager = remember { PhoneSafeCleanupManager(context) }
    val organizerStore = remember { PhoneOrganizerStore(context) }
    val discoveryManager = remember { LanDiscoveryManager(context) }
    val pairingManager = remember { LanPairingManager(context) }
    val catalogClient = remember { PhoneFrameCatalogClient(context) }
    val contentResetReconciler = remember { PhoneFrameContentResetReconciler(context) }
    // Collecting these flows as state makes each emission recompose the screen. `refreshRevision`
    // is read only as an effect key.
    val records by transferHistoryRepository.records.collectAsState()
    val discoveryState by discoveryManager.state.collectAsState()
    val refreshRevision by refreshSignal.collectAsState()
    var photos by remember { mutableStateOf<List<RecentPhoto>>(emptyList()) }
    // The first storage read happens synchronously during the first composition, and it is read
    // again after every photo load.
    var storage by remember { mutableStateOf(readPhoneStorage(context)) }
    // Each increment restarts the load effect below, so callers bump this after a deletion or a
    // reset instead of reloading directly.
    var loadedRevision by remember { mutableStateOf(0) }
    // This holds the photos of the request in flight. The launcher callback and the legacy dialog
    // read it to count what was removed, so it must be set before either one runs.
    var cleanupRequestPhotos by remember { mutableStateOf<List<RecentPhoto>>(emptyList()) }
    // Any value above zero opens the result dialog, and setting it back to 0 closes that dialog.
    var deletedCount by remember { mutableStateOf(0) }
    var deletedBytes by remember { mutableStateOf(0L) }
    var quickReleaseConfirmOpen by remember { mutableStateOf(false) }
    var legacyConfirmOpen by remember { mutableStateOf(false) }
    var unsupportedDialogOpen by remember { mutableStateOf(false) }
    // Keys the organizer store reports as already handled, narrowed on each load to the keys of
    // photos that still exist.
    var organizedSourceKeys by remember { mutableStateOf<Set<String>>(emptySet()) }
    var organizerSession by remember { mutableStateOf<PhoneOrganizerSession?>(null) }

    // The `Unit` key starts discovery once when the screen enters composition, and `onDispose`
    // stops it when the screen leaves.
    DisposableEffect(Unit) {
        discoveryManager.startDiscoveringFrames()
        onDispose { discoveryManager.stop() }
    }
    // This effect restarts each time the discovered-frame list changes. It uses the first frame
    // whose id is trusted and returns early if no frame is trusted, the id is null, or the
    // capabilities call fails.
    LaunchedEffect(discoveryState.discoveredFrames) {
        val frame = discoveryState.discoveredFrames.firstOrNull { pairingManager.isTrusted(it.deviceId) } ?: return@LaunchedEffect
        val frameDeviceId = frame.deviceId ?: return@LaunchedEffect
        val capabilities = catalogClient.capabilities(frame).getOrNull() ?: return@LaunchedEffect
        // The reconcile step runs on the IO dispatcher. It returns true only when it found and
        // handled a reset of the frame's content.
        val reset = withContext(Dispatchers.IO) {
            detectAndReconcileFrameContentReset(contentResetReconciler, frameDeviceId, capabilities)
        }
        // After a reset, the cached history and organizer state are reloaded, any pending targets
        // are dropped, and the revision is bumped so the photo list reloads too.
        if (reset) {
            transferHistoryRepository.refresh()
            organizedSourceKeys = organizerStore.loadOrganizedKeys()
            organizerSession = organizerStore.loadSession()
            cleanupRequestPhotos = emptyList()
            loadedRevision = loadedRevision + 1
        }
    }

    // Counts come from `cleanupRequestPhotos`, not from the result intent. For example, three
    // 2,097,152-byte photos confirmed with RESULT_OK give `deletedCount` 3 and `deletedBytes`
    // 6,291,456. Any other result code only clears the targets.
    val cleanupLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { activityResult ->
        if (activityResult.resultCode == Activity.RESULT_OK) {
            deletedCount = cleanupRequestPhotos.size
            deletedBytes = cleanupRequestPhotos.sumOf { it.sizeBytes }
            cleanupRequestPhotos = emptyList()
            loadedRevision = loadedRevision + 1
        } else {
            cleanupRequestPhotos = emptyList()
        }
    }

    // An empty list does nothing. On SDK 28 or lower this opens the legacy confirmation, on SDK 29
    // it opens the unsupported dialog, and on SDK 30 or higher it asks the cleanup manager for a
    // system delete request.
    fun startQuickRelease(targets: List<RecentPhoto>) {
        if (targets.isNotEmpty()) {
            cleanupRequestPhotos = targets
            if (Build.VERSION.SDK_INT < 30) {
                if (Build.VERSION.SDK_INT <= 28) {
                    legacyConfirmOpen = true
                    return
                }
                // Android 10 gets neither the legacy delete nor the system delete request.
                cleanupRequestPhotos = emptyList()
                unsupportedDialogOpen = true
                return
            }
            // If no pending intent comes back, nothing is launched and no dialog opens.
            cleanupManager.createSystemDeleteRequest(cleanupRequestPhotos)?.let { pendingIntent ->
                cleanupLauncher.launch(IntentSenderRequest.Builder(pendingIntent.intentSender).build())
            }
        }
    }

    // The effect restarts when either key changes. It reads storage after the load, and it filters
    // the organized keys against the freshly loaded `sourceKey` set so that keys for photos no
    // longer present drop out of the in-memory set.
    LaunchedEffect(loadedRevision, refreshRevision) {
        val loaded = withContext(Dispatchers.IO) { loadRecentPhotos(context) }
        photos = loaded
        storage = readPhoneStorage(context)
        val currentKeys = loaded.map { it.sourceKey }.toSet()
        organizedSourceKeys = organizerStore.loadOrganizedKeys().filterTo(mutableSetOf()) { it in currentKeys }
        organizerSession = organizerStore.loadSession()
        transferHistoryRepository.refresh()
    }

    // Recomputed only when the records list changes. These keys are what the cleanup policy
    // receives as the photos recorded in transfer history.
    val safeRecordKeys = remember(records) { records.map { it.sourceKey }.toSet() }
    val quickPhotos = remember(photos, safeRecordKeys) { PhoneSafeCleanupPolicy.candidates(photos, safeRecordKeys) }
    val quickSummary = remember(quickPhotos) { PhoneSafeCleanupPolicy.summary(quickPhotos) }
    // The chunk is what the confirm button actually deletes, and it can be smaller than the full
    // candidate list.
    val quickChunk = remember(quickPhotos) { PhoneSafeCleanupPolicy.requestChunk(quickPhotos) }
    val captureBytes = remember(photos) { photos.sumOf { it.sizeBytes } }
    // Clamped at zero so that a free value above the total cannot produce a negative used size.
    val systemUsedBytes = (storage.totalBytes - storage.freeBytes).coerceAtLeast(0L)
    // Every ratio falls back to 0 when the total is 0, which happens when StatFs failed. Example:
    // 20 GB free of 128 GB gives 0.156, which is under the 0.2 threshold, so the bar turns the
    // error color.
    val freeRatio = if (storage.totalBytes > 0L) (storage.freeBytes.toFloat() / storage.totalBytes).coerceIn(0f, 1f) else 0f
    val systemUsedRatio = if (storage.totalBytes > 0L) (systemUsedBytes.toFloat() / storage.totalBytes).coerceIn(0f, 1f) else 0f
    val captureRatio = if (storage.totalBytes > 0L) (captureBytes.toDouble() / storage.totalBytes).coerceIn(0.0, 1.0) else 0.0
    val cleanupRatio = if (storage.totalBytes > 0L) (quickSummary.bytes.toDouble() / storage.totalBytes).coerceIn(0.0, 1.0) else 0.0
    // Free space plus the candidate bytes, capped at the total. Example: 20 GB free plus 5 GB of
    // candidates on a 128 GB device gives 25/128, about 0.195.
    val afterRatio = if (storage.totalBytes > 0L) ((storage.freeBytes + quickSummary.bytes).coerceAtMost(storage.totalBytes).toDouble() / storage.totalBytes).coerceIn(0.0, 1.0) else 0.0
    val organizedSet = remember(organizerSession) { organizerSession?.batchSourceKeys?.toSet().orEmpty() }
    // Manual candidates leave out photos already marked as organized and photos already in the
    // current session's batch.
    val manualCandidates = remember(photos, organizedSourceKeys, organizedSet) {
        photos.filterNot { it.sourceKey in organizedSourceKeys || it.sourceKey in organizedSet }
    }
    // With a session, its batch keys are mapped back to loaded photos, and keys whose photo no
    // longer exists are skipped. Without a session, the policy builds a new batch from the
    // candidates.
    val manualBatch = remember(photos, organizerSession, manualCandidates) {
        organizerSession?.let { session ->
            val lookup = photos.associateBy { it.sourceKey }
            session.batchSourceKeys.mapNotNull { lookup[it] }
        } ?: PhoneOrganizerPolicy.buildBatch(manualCandidates)
    }
    val manualBytes = remember(manualBatch) { manualBatch.sumOf { it.sizeBytes } }
    val manualRatio = if (storage.totalBytes > 0L) (manualBytes.toDouble() / storage.totalBytes).coerceIn(0.0, 1.0) else 0.0

    // The header stays fixed, and the weighted column below it takes the remaining height and
    // scrolls.
    Column(modifier = Modifier.fillMaxSize()) {
        PhoneWorkflowHeader(
            title = stringResource(R.string.bpf_d3_space_title),
            subtitle = stringResource(R.string.bpf_d3_space_subtitle),
            onClose = onClose,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                    // The headline, the bar fill and the warning line all switch to the error
                    // color once less than 20% of the space is free.
                    val barColor = if (freeRatio < 0.2f) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
                    Text(stringResource(R.string.bpf_d3_storage_status), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.bpf_d4_storage_remaining_percent, formatSpacePercent(freeRatio.toDouble())), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, color = barColor)
                    Text(stringResource(R.string.bpf_d4_storage_absolute, formatSpaceBytes(storage.freeBytes), formatSpaceBytes(storage.totalBytes)), style = MaterialTheme.typography.bodyMedium)
                    // This is a 14 dp track with a pill shape; the 999 dp corner radius is far
                    // larger than the height.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(14.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(MaterialTheme.colorScheme.surface)
                            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(999.dp)),
                    ) {
                        // The filled part shows the remaining free space.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth(freeRatio)
                                .fillMaxHeight()
                                .background(barColor),
                        )
                    }
                    Text(stringResource(R.string.bpf_d4_storage_used_percent, formatSpacePercent(systemUsedRatio.toDouble())), style = MaterialTheme.typography.bodySmall)
                    Text(stringResource(R.string.bpf_d4_media_usage_percent, formatSpaceBytes(captureBytes), formatSpacePercent(captureRatio)), style = MaterialTheme.typography.bodyMedium)
                    if (freeRatio < 0.2f) Text(stringResource(R.string.bpf_d4_storage_low_warning), color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.48f)),
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(stringResource(R.string.bpf_v1_8c_keep_section_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onPrimaryContainer)
                    Text(stringResource(R.string.bpf_v1_8c_keep_section_body), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.82f))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text(stringResource(R.string.bpf_v1_8a_slim_card_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.bpf_v1_8a_slim_card_body), style = MaterialTheme.typography.bodyMedium)
                            Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.10f)) {
                                Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(stringResource(R.string.bpf_v1_8a_slim_keep_option), style = MaterialTheme.typography.bodySmall)
                                    Text(stringResource(R.string.bpf_v1_8a_slim_delete_option), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                            // Opens the slimming flow as a separate activity. Nothing on this
                            // screen waits for a result from it.
                            Button(onClick = { context.startActivity(PhonePhotoSlimmingActivity.newIntent(context)) }, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.bpf_v1_8a_slim_action_button)) }
                        }
                    }
                }
            }

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.42f)),
            ) {
                Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(stringResource(R.string.bpf_v1_8c_delete_section_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onErrorContainer)
                    Text(stringResource(R.string.bpf_v1_8c_delete_section_body), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onErrorContainer.copy(alpha = 0.82f))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text(stringResource(R.string.bpf_d3_quick_release_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.bpf_d3_quick_release_body, quickSummary.count, formatSpaceBytes(quickSummary.bytes)), style = MaterialTheme.typography.bodyMedium)
                            Text(stringResource(R.string.bpf_v1_8c_delete_frame_result), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error)
                            // The impact line appears only when the total is known, there are
                            // candidate bytes, and the gain is at least 0.1% of the total.
                            // Example: 100 MB on a 128 GB device is about 0.00076, so the line
                            // stays hidden.
                            if (storage.totalBytes > 0L && quickSummary.bytes > 0L && cleanupRatio >= 0.001) {
                                Text(stringResource(R.string.bpf_d4_quick_release_impact, formatSpacePercent(freeRatio.toDouble()), formatSpacePercent(afterRatio), formatSpacePercentDelta(cleanupRatio)), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.primary)
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Review is enabled whenever there are candidates at all, even
                                // when the chunk is empty.
                                OutlinedButton(
                                    onClick = { context.startActivity(PhoneCleanupReviewActivity.newIntent(context, null)) },
                                    enabled = quickPhotos.isNotEmpty(),
                                    modifier = Modifier.weight(1f),
                                ) { Text(stringResource(R.string.bpf_d3_quick_release_review)) }
                                // Confirming only opens the dialog; the deletion itself starts
                                // from the dialog's confirm button.
                                Button(
                                    onClick = { quickReleaseConfirmOpen = true },
                                    enabled = quickChunk.isNotEmpty(),
                                    modifier = Modifier.weight(1f),
                                ) { Text(stringResource(R.string.bpf_d3_quick_release_confirm_action)) }
                            }
                            // The note appears only when the candidates outnumber the chunk, and
                            // it states the chunk size.
                            if (quickPhotos.size > quickChunk.size) Text(stringResource(R.string.bpf_d3_release_chunk_note, quickChunk.size), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    ) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                            Text(stringResource(R.string.bpf_d3_batch_cleanup_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.bpf_d3_batch_cleanup_body), style = MaterialTheme.typography.bodyMedium)
                            Text(stringResource(R.string.bpf_v1_8c_delete_manual_result), style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.error)
                            if (manualBatch.isNotEmpty()) {
                                // With an active session the line describes the current batch;
                                // without one it describes the batch that would be built next.
                                Text(stringResource(if (organizerSession != null) R.string.bpf_d4_batch_cleanup_current else R.string.bpf_d4_batch_cleanup_next, manualBatch.size, formatSpaceBytes(manualBytes), formatSpacePercentDelta(manualRatio)), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                            } else {
                                Text(stringResource(R.string.bpf_d4_batch_cleanup_empty), style = MaterialTheme.typography.bodySmall)
                            }
                            // The organizer opens with the ALL scope. The button label switches to
                            // resume while a session exists.
                            Button(
                                onClick = { context.startActivity(PhoneOrganizerActivity.newIntent(context, PhoneCleanupScope.ALL)) },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(stringResource(if (organizerSession != null) R.string.bpf_d4_batch_cleanup_resume else R.string.bpf_d3_batch_cleanup_action)) }
                        }
                    }
                }
            }
        }

    }

    // The dialog body and the confirm action both use `quickChunk`, not the full candidate list.
    if (quickReleaseConfirmOpen) {
        AlertDialog(
            onDismissRequest = { quickReleaseConfirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    quickReleaseConfirmOpen = false
                    startQuickRelease(quickChunk)
                }) { Text(stringResource(R.string.bpf_d3_quick_release_confirm_action)) }
            },
            dismissButton = { TextButton(onClick = { quickReleaseConfirmOpen = false }) { Text(stringResource(R.string.bpf_d3_cancel)) } },
            title = ComposableSingletonsPhoneDashboardActivityKt.quickReleaseConfirmTitleText,
            text = { Text(stringResource(R.string.bpf_d3_quick_release_confirm_body, quickChunk.size)) },
        )
    }

    // Confirming deletes the held targets directly. When the manager reports any deletions,
    // `deletedBytes` is the sum over all held targets. Both dismiss paths clear the targets.
    if (legacyConfirmOpen) {
        AlertDialog(
            onDismissRequest = { legacyConfirmOpen = false; cleanupRequestPhotos = emptyList() },
            confirmButton = {
                TextButton(onClick = {
                    legacyConfirmOpen = false
                    val targets = cleanupRequestPhotos
                    deletedCount = cleanupManager.deleteDirectLegacy(targets)
                    deletedBytes = if (deletedCount > 0) targets.sumOf { it.sizeBytes } else 0L
                    cleanupRequestPhotos = emptyList()
                    loadedRevision = loadedRevision + 1
                }) { Text(stringResource(R.string.bpf_d3_legacy_delete_review)) }
            },
            dismissButton = { TextButton(onClick = { legacyConfirmOpen = false; cleanupRequestPhotos = emptyList() }) { Text(stringResource(R.string.bpf_d3_cancel)) } },
            title = ComposableSingletonsPhoneDashboardActivityKt.legacyDeleteTitleText,
            text = { Text(stringResource(R.string.bpf_d3_legacy_delete_body, cleanupRequestPhotos.size)) },
        )
    }

    // The percent is computed against the storage snapshot at the moment of display, which is the
    // snapshot re-read after the reload.
    if (deletedCount > 0) {
        AlertDialog(
            onDismissRequest = { deletedCount = 0; deletedBytes = 0L },
            confirmButton = { TextButton(onClick = { deletedCount = 0; deletedBytes = 0L }) { Text(stringResource(R.string.bpf_d3_done)) } },
            title = ComposableSingletonsPhoneDashboardActivityKt.releaseDoneTitleText,
            text = { Text(stringResource(R.string.bpf_d3_release_done_body, deletedCount, formatSpaceBytes(deletedBytes), formatSpacePercentDelta(if (storage.totalBytes > 0L) deletedBytes.toDouble() / storage.totalBytes else 0.0))) },
        )
    }
    // Reached only from `startQuickRelease` on SDK 29, after the pending targets have already been
    // cleared.
    if (unsupportedDialogOpen) {
        AlertDialog(
            onDismissRequest = { unsupportedDialogOpen = false },
            confirmButton = { TextButton(onClick = { unsupportedDialogOpen = false }) { Text(stringResource(R.string.bpf_d3_done)) } },
            title = { Text(stringResource(R.string.bpf_d3_legacy_delete_unsupported_title)) },
            text = { Text(stringResource(R.string.bpf_d3_legacy_delete_unsupported_body)) },
        )
    }
}

/**
 * StatFs measures the filesystem that holds the app's files directory. Free space is the bytes
 * available to the app. Any exception yields a 0/0 snapshot, which makes every ratio on the screen
 * 0.
 */
internal fun readPhoneStorage(context: Context): PhoneStorageSnapshot {
    return runCatching {
        val statFs = StatFs(context.filesDir.absolutePath)
        PhoneStorageSnapshot(
            totalBytes = statFs.totalBytes.coerceAtLeast(0L),
            freeBytes = statFs.availableBytes.coerceAtLeast(0L),
        )
    }.getOrElse { PhoneStorageSnapshot(0L, 0L) }
}

/**
 * Uses binary units: sizes of at least 1 GiB print with one decimal, smaller ones as whole MB.
 * Example: 1,610,612,736 bytes gives "1.5 GB", and 524,288,000 gives "500 MB". Negative input
 * prints "0 MB". `String.format` uses the default locale, so the decimal separator may be a comma.
 */
internal fun formatSpaceBytes(bytes: Long): String {
    val safe = bytes.coerceAtLeast(0L).toDouble()
    val gb = safe / 1024.0 / 1024.0 / 1024.0
    if (gb >= 1.0) {
        return String.format("%.1f GB", gb)
    }
    val mb = safe / 1024.0 / 1024.0
    return String.format("%.0f MB", mb)
}

/**
 * The ratio is clamped to 0..1 before scaling, so 0.156 becomes "15.6%" and 1.4 becomes "100.0%".
 */
private fun formatSpacePercent(value: Double): String = String.format("%.1f%%", value.coerceIn(0.0, 1.0) * 100.0)
/**
 * This formatter has no upper clamp. Zero or negative values give "0.0%", values under 0.05
 * percent give "<0.1%", and a ratio of 0.0007 (0.07 percent) rounds to "0.1%".
 */
internal fun formatSpacePercentDelta(value: Double): String {
    val percent = (value * 100.0).coerceAtLeast(0.0)
    return when {
        percent <= 0.0 -> "0.0%"
        percent < 0.05 -> "<0.1%"
        else -> String.format("%.1f%%", percent)
    }
}
