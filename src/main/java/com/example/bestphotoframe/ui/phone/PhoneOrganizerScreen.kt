/*
 * Runs the organizer in one of two modes, chosen by whether a stored session exists. With no
 * session it offers scope chips and a summary of the next batch; with one it shows the batch as a
 * date-grouped grid. A LaunchedEffect keyed on reloadToken reloads the phone's photos on the IO
 * dispatcher and re-reads organized keys and the session. finishBatch and the reset dialog both
 * bump that token, so state is re-read after each change. The session sits in one MutableState
 * shared with the grid cells. Deletion needs a confirm dialog; then deleteAndContinue picks a path
 * by API level and finishBatch closes the batch.
 */
package com.example.bestphotoframe.ui.phone

import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerSession
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerStore
import com.example.bestphotoframe.foundation.phone.PhoneSafeCleanupManager
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository
import com.example.bestphotoframe.ui.phone.ComposableSingletonsPhoneOrganizerActivityKt as OrganizerLabels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Date

/**
 * Sorts the phone's photos one batch at a time (PhoneOrganizerPolicy): picked photos of the batch
 * are deleted from the phone, the rest move to the organized box. The scope picks the photos a
 * new batch is built from.
 */
@Composable
fun PhoneOrganizerScreen(initialScope: PhoneCleanupScope, onBack: () -> Unit) {
    val context = LocalContext.current
    // The store, cleanup manager and repository are each created once per entry into this screen
    // and reused across recompositions.
    val organizerStore = remember { PhoneOrganizerStore(context) }
    val cleanupManager = remember { PhoneSafeCleanupManager(context) }
    val repository = remember { TransferHistoryRepository(context) }
    val records by repository.records.collectAsState()
    // Read once when the screen is composed, so a later change in storage does not update the
    // percentages shown below.
    val totalBytes = remember { readPhoneStorage(context).totalBytes }
    // Kept as a holder so the same MutableState can be given to the grid cells. Writes through the
    // session delegate and through the holder hit one state.
    val sessionState = remember { mutableStateOf(organizerStore.loadSession()) }
    var session by sessionState
    var scope by remember { mutableStateOf(initialScope) }
    var photos by remember { mutableStateOf<List<RecentPhoto>>(emptyList()) }
    var organizedKeys by remember { mutableStateOf(organizerStore.loadOrganizedKeys()) }
    // Only a counter; each increment re-runs the load effect below.
    var reloadToken by remember { mutableStateOf(0) }
    var deleteWarningOpen by remember { mutableStateOf(false) }
    var resetOpen by remember { mutableStateOf(false) }
    var unsupportedOpen by remember { mutableStateOf(false) }
    var batchDoneOpen by remember { mutableStateOf(false) }

    // Runs on first composition and again each time reloadToken changes.
    LaunchedEffect(reloadToken) {
        photos = withContext(Dispatchers.IO) { loadRecentPhotos(context) }
        // Drops keys of deleted photos from the organized box and the session.
        organizedKeys = organizerStore.compact(photos.map { it.sourceKey }.toSet())
        // Re-read after compact, because compact can also remove keys from the stored session.
        session = organizerStore.loadSession()
        repository.refresh()
    }
    // Recomputed only when the transfer records change, not on every recomposition.
    val transferredKeys = remember(records) { records.map { it.sourceKey }.toSet() }
    // filter builds a new list each time. remember compares keys with equals, so nextBatch below
    // is rebuilt only when the contents change.
    val scopePhotos = when (scope) {
        PhoneCleanupScope.ALL -> photos
        PhoneCleanupScope.SAVED_TO_FRAME -> photos.filter { it.sourceKey in transferredKeys }
        PhoneCleanupScope.PHONE_ONLY -> photos.filterNot { it.sourceKey in transferredKeys }
    }
    val nextBatch = remember(scopePhotos, organizedKeys) {
        // Photos already in the organized box are removed before the policy builds a batch. A
        // photo organized in one scope is therefore skipped in every scope.
        PhoneOrganizerPolicy.buildBatch(scopePhotos.filterNot { it.sourceKey in organizedKeys })
    }
    val activeSession = session
    // The session keeps its own order; keys of photos no longer on the phone are skipped.
    val batch = remember(photos, activeSession) {
        // Example: session keys [a, b, c] with b no longer among the photos gives a batch of [a,
        // c].
        val lookup = photos.associateBy { it.sourceKey }
        activeSession?.batchSourceKeys?.mapNotNull { lookup[it] }.orEmpty()
    }
    // The policy's delete keys are matched against the live batch. Picked photos that have left
    // the phone are dropped, and the batch order is kept.
    val deletePhotos = activeSession?.let { PhoneOrganizerPolicy.deleteKeys(it) }.orEmpty()
        .let { keys -> batch.filter { it.sourceKey in keys } }
    // groupBy keeps first-appearance order, so groups follow the batch order.
    val groups = remember(batch) {
        val formatter = DateFormat.getDateInstance(DateFormat.LONG)
        // The label uses the group's first photo; seconds become milliseconds for Date. For
        // example, 1_700_000_000 s becomes 1_700_000_000_000 ms.
        batch.groupBy { PhoneOrganizerPolicy.localDayKey(it.dateAddedEpochSeconds) }
            .map { (key, group) -> OrganizerDateGroup(key, formatter.format(Date(group.first().dateAddedEpochSeconds * 1000L)), group) }
    }

    // The rest of the batch is kept as organized and the session ends.
    fun finishBatch(finished: PhoneOrganizerSession) {
        // Runs in order: the keep keys are recorded, the in-memory set is refreshed from the
        // store, and the stored session is cleared before the local one. The reload then re-reads
        // photos, so deleted ones drop out of nextBatch.
        organizerStore.markOrganized(PhoneOrganizerPolicy.keepKeys(finished))
        organizedKeys = organizerStore.loadOrganizedKeys()
        organizerStore.clearSession()
        session = null
        batchDoneOpen = true
        reloadToken += 1
    }
    // A cancelled system prompt leaves the batch as it was.
    val deleteLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        val finished = session
        if (result.resultCode == Activity.RESULT_OK && finished != null) finishBatch(finished)
    }
    // API 30+: system delete request; API 28 and lower: direct delete; API 29: notice only.
    fun deleteAndContinue(current: PhoneOrganizerSession) {
        when {
            // If createSystemDeleteRequest returns null, nothing is launched and the batch stays
            // open.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ->
                cleanupManager.createSystemDeleteRequest(deletePhotos)?.let { pending ->
                    deleteLauncher.launch(IntentSenderRequest.Builder(pending.intentSender).build())
                }
            // This path finishes the batch right after the call, without waiting for any result.
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P -> {
                cleanupManager.deleteDirectLegacy(deletePhotos)
                finishBatch(current)
            }
            else -> unsupportedOpen = true
        }
    }

    Column(modifier = Modifier.fillMaxSize().safeDrawingPadding()) {
        PhoneWorkflowHeader(
            title = stringResource(R.string.bpf_d3_batch_cleanup_title),
            subtitle = stringResource(R.string.bpf_d3_batch_cleanup_body),
            onClose = onBack,
            selectToggleLabel = stringResource(R.string.bpf_organizer_reset_confirm),
            onSelectToggle = { resetOpen = true },
        )
        // The scope chips exist only in this branch, so the scope cannot change while a batch is
        // open.
        if (activeSession == null) {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per PhoneCleanupScope entry. Tapping one recomputes scopePhotos and
                // nextBatch.
                PhoneCleanupScope.entries.forEach { entry ->
                    FilterChip(
                        selected = scope == entry,
                        onClick = { scope = entry },
                        label = {
                            Text(stringResource(when (entry) {
                                PhoneCleanupScope.ALL -> R.string.bpf_d3_scope_all
                                PhoneCleanupScope.SAVED_TO_FRAME -> R.string.bpf_d3_scope_saved
                                PhoneCleanupScope.PHONE_ONLY -> R.string.bpf_d3_scope_phone_only
                            }))
                        },
                    )
                }
            }
            val nextBytes = nextBatch.sumOf { it.sizeBytes }
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                if (nextBatch.isEmpty()) {
                    Text(stringResource(R.string.bpf_d4_batch_cleanup_empty))
                } else {
                    // The fraction is batch bytes over total bytes, for example 50 MB of 1000 MB
                    // gives 0.05. A total of 0 yields 0.0 instead of dividing by zero.
                    Text(stringResource(R.string.bpf_d4_batch_cleanup_next, nextBatch.size, formatSpaceBytes(nextBytes), formatSpacePercentDelta(if (totalBytes > 0L) nextBytes.toDouble() / totalBytes else 0.0)))
                }
                // startSession's result replaces the session, which switches the screen to the
                // grid branch. The button is disabled when no photo is left to batch.
                Button(onClick = { session = organizerStore.startSession(nextBatch) }, enabled = nextBatch.isNotEmpty()) {
                    Text(stringResource(R.string.bpf_d3_batch_cleanup_action))
                }
            }
        } else {
            val batchBytes = batch.sumOf { it.sizeBytes }
            Text(
                stringResource(R.string.bpf_d4_batch_cleanup_current, batch.size, formatSpaceBytes(batchBytes), formatSpacePercentDelta(if (totalBytes > 0L) batchBytes.toDouble() / totalBytes else 0.0)),
                modifier = Modifier.padding(horizontal = 12.dp),
                fontWeight = FontWeight.SemiBold,
            )
            // Three fixed columns. Each date header spans a whole line, so every day starts on a
            // new row.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                groups.forEach { group ->
                    item(key = "organizer-date-" + group.key, span = { GridItemSpan(maxLineSpan) }) {
                        Column(modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp)) {
                            Text(group.label, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.bpf_organizer_date_count, group.photos.size), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Receives the mutable sessionState rather than just its current value,
                    // together with the store. The result is called with the grid item scope and
                    // the index for each photo of the group.
                    val cell = ItemContentFunction(group.photos, transferredKeys, activeSession, organizerStore, sessionState)
                    // Lazy grid keys must be unique across the whole grid; a repeated source key
                    // would fail at layout.
                    items(count = group.photos.size, key = { group.photos[it].sourceKey }) { index -> cell(this, index) }
                }
            }
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The session stays stored, so the batch can be resumed later.
                OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f), content = OrganizerLabels.revisitLaterText)
                Button(
                    onClick = { if (deletePhotos.isEmpty()) finishBatch(activeSession) else deleteWarningOpen = true },
                    modifier = Modifier.weight(1f),
                    content = OrganizerLabels.deleteAndContinueText,
                )
            }
        }
    }

    if (deleteWarningOpen) {
        AlertDialog(
            onDismissRequest = { deleteWarningOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    deleteWarningOpen = false
                    session?.let { deleteAndContinue(it) }
                }, content = OrganizerLabels.deleteAndContinueText)
            },
            dismissButton = { TextButton(onClick = { deleteWarningOpen = false }, content = OrganizerLabels.deleteWarningCancelText) },
            title = OrganizerLabels.deleteWarningTitleText,
            text = { Text(stringResource(R.string.bpf_d3_legacy_delete_body, deletePhotos.size)) },
        )
    }
    // Empties the organized box and drops the batch; no photo is deleted.
    if (resetOpen) {
        // Bumping reloadToken reloads photos and the emptied organized set, so nextBatch can
        // include every photo in scope again.
        AlertDialog(
            onDismissRequest = { resetOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    resetOpen = false
                    organizerStore.resetAll()
                    session = null
                    reloadToken += 1
                }, content = OrganizerLabels.startOverText)
            },
            dismissButton = { TextButton(onClick = { resetOpen = false }, content = OrganizerLabels.resetCancelText) },
            title = OrganizerLabels.resetTitleText,
            text = OrganizerLabels.resetBodyText,
        )
    }
    // Reached only from the API 29 branch of deleteAndContinue. The session stays open.
    if (unsupportedOpen) {
        AlertDialog(
            onDismissRequest = { unsupportedOpen = false },
            confirmButton = { TextButton(onClick = { unsupportedOpen = false }, content = OrganizerLabels.doneText) },
            title = OrganizerLabels.cleanupUnsupportedTitleText,
            text = OrganizerLabels.cleanupUnsupportedBodyText,
        )
    }
    if (batchDoneOpen) {
        AlertDialog(
            onDismissRequest = { batchDoneOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    batchDoneOpen = false
                    session = organizerStore.startSession(nextBatch)
                }, enabled = nextBatch.isNotEmpty(), content = OrganizerLabels.nextBatchText)
            },
            dismissButton = { TextButton(onClick = onBack, content = OrganizerLabels.doneForTodayText) },
            title = OrganizerLabels.batchDoneTitleText,
        )
    }
}

/** A batch photo: taps pick it for deletion; badges mark photos saved to a frame and picks. */
@Composable
internal fun OrganizerPhotoCell(photo: RecentPhoto, transferred: Boolean, picked: Boolean, onClick: () -> Unit) {
    val context = LocalContext.current
    // Reset to null whenever the photo's uri changes, so a reused cell never shows the previous
    // photo's thumbnail.
    var bitmap by remember(photo.uri) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(photo.uri) {
        // The thumbnail loads off the main thread. Until it arrives, the card shows no image.
        bitmap = withContext(Dispatchers.IO) { loadOrganizerPhotoThumb(context, photo) }
    }
    // aspectRatio(1f) keeps each tile square at whatever width the grid column gives it.
    Card(modifier = Modifier.fillMaxWidth().aspectRatio(1f).clickable(onClick = onClick)) {
        Box(modifier = Modifier.fillMaxSize()) {
            bitmap?.let { Image(bitmap = it, contentDescription = photo.displayName, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
            // The saved badge sits top-left and the pick badge bottom-right, so both can show at
            // once.
            if (transferred) {
                Surface(modifier = Modifier.align(Alignment.TopStart).padding(4.dp), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primaryContainer, content = OrganizerLabels.savedToFrameBadge)
            }
            if (picked) {
                Surface(modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp), shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.errorContainer, content = OrganizerLabels.deleteBadge)
            }
        }
    }
}
