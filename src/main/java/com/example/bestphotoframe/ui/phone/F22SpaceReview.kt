/*
 * Runs the phone's space review: F22SpaceAnalyzer scans photos into plans, the user edits choices
 * one at a time or in bulk, and a confirmed plan starts F22OrganizeService, whose progress and
 * final result are shown here. A reload effect rescans and reloads the delete and compression
 * journals and the last outcome. It runs on every ON_RESUME, counted in reloadTick, and whenever
 * the service's mode changes. The page is chosen in a fixed order: photo detail, run details,
 * finished summary, progress, then the plan list, with dialogs drawn on top. System approval
 * requests come from the service, go through an activity-result launcher, and are reported back
 * with finishApproval. Starting a run captures a snapshot of the selected plans, and that snapshot
 * must match a fresh scan before any job begins.
 */
package com.example.bestphotoframe.ui.phone

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.phone.F22Choice
import com.example.bestphotoframe.foundation.phone.F22CompressionExecution
import com.example.bestphotoframe.foundation.phone.F22DeleteExecution
import com.example.bestphotoframe.foundation.phone.F22OrganizeFinish
import com.example.bestphotoframe.foundation.phone.F22OrganizeRestart
import com.example.bestphotoframe.foundation.phone.F22OrganizeService
import com.example.bestphotoframe.foundation.phone.F22PhotoPlan
import com.example.bestphotoframe.foundation.phone.F22ReviewConfirmationStore
import com.example.bestphotoframe.foundation.phone.F22SavingsEstimator
import com.example.bestphotoframe.foundation.phone.F22SpaceAnalyzer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Green marks KEEP, protected photos, transferred photos and saved bytes.
 */
internal val F22Green = Color(0xFF2E7D32)
/**
 * Red marks DELETE and every error message on this screen.
 */
internal val F22Red = Color(0xFFC62828)
/**
 * Blue is used only for COMPRESS.
 */
private val F22Blue = Color(0xFF1565C0)

/**
 * Space review ("腾空间"): each phone photo gets a plan KEEP / DELETE / COMPRESS / REVIEW; after the
 * user confirms, F22OrganizeService deletes and compresses through the system requests.
 */
@Composable
fun F22SpaceReviewScreen(onPhotoNext: () -> Unit, onImmersiveChanged: (Boolean) -> Unit = {}) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The analyzer and both executors are remembered, so recomposition reuses one instance of each
    // for the life of the screen.
    val analyzer = remember { F22SpaceAnalyzer(context) }
    val executor = remember { F22DeleteExecution(context) }
    val compressor = remember { F22CompressionExecution(context) }
    // Holds the latest scan. It feeds the list, the summary card, the start dialog and the bulk
    // scopes.
    val plans = remember { mutableStateOf<List<F22PhotoPlan>>(emptyList()) }
    val confirmed = remember { mutableStateOf(false) }
    // When this is non-null, the detail page for that plan replaces every other page.
    val selected = remember { mutableStateOf<F22PhotoPlan?>(null) }
    // Holds the sourceKeys of the checked cards. When the set is empty, a run covers the whole
    // plan instead of a selection.
    val selectedKeys = remember { mutableStateOf(emptySet<String>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Stays true while a decision or bulk change is being written. It disables the choice, bulk
    // and start buttons so writes cannot overlap.
    val saving = remember { mutableStateOf(false) }
    // Stays false until the first reload attempt ends, so the "no photos" texts do not flash
    // before a scan has run.
    var loaded by remember { mutableStateOf(false) }
    // Holds the persisted delete and compression journals. Either is null when no job of that kind
    // is stored.
    var states by remember { mutableStateOf<Pair<F22DeleteExecution.State?, F22CompressionExecution.State?>>(null to null) }
    // Holds the stored result of the last run. When non-null, it is preferred over the journals on
    // the finished page.
    var outcome by remember { mutableStateOf<F22OrganizeFinish.Outcome?>(null) }
    var filter by remember { mutableStateOf(F22PhotoStatusFilter.ALL) }
    var bulkScope by remember { mutableStateOf(F22BulkScope.CURRENT) }
    var simpleUi by remember { mutableStateOf(true) }
    var showMore by remember { mutableStateOf(false) }
    var showStart by remember { mutableStateOf(false) }
    var showEnd by remember { mutableStateOf(false) }
    var showRestart by remember { mutableStateOf(false) }
    var showProgress by remember { mutableStateOf(false) }
    var showDetails by remember { mutableStateOf(false) }
    // Incrementing this counter is how every action asks the reload effect below to run again.
    var reloadTick by remember { mutableIntStateOf(0) }
    // The service's live progress. Its mode is also a key of the reload effect, so every mode
    // change reloads the journals.
    val live by F22OrganizeService.live.collectAsState()
    // The details list's scroll state lives here, outside the details page, so it is reset
    // explicitly whenever that page opens.
    val detailsState = rememberLazyListState()

    // The screen is reloaded on every resume, e.g. after the system dialog or the notification.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the owner, so a new owner gets a new observer and the old one is
    // removed by F22ObserverDisposable.
    DisposableEffect(lifecycleOwner) {
        // A newly added observer is brought up to the owner's current state. If the screen is
        // already resumed, ON_RESUME arrives at once, and that triggers the first load.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) reloadTick++ }
        lifecycleOwner.lifecycle.addObserver(observer)
        F22ObserverDisposable(lifecycleOwner, observer)
    }
    // A new resume or mode change cancels a reload that is still running and starts it again.
    LaunchedEffect(reloadTick, live.mode) {
        // The first load comes with the first ON_RESUME.
        if (reloadTick == 0) return@LaunchedEffect
        // While the service works or waits for a dialog its journals are current; otherwise an
        // unanswered dialog from an earlier run is settled first.
        if (!F22OrganizeService.isActive()) withContext(Dispatchers.IO) {
            // Both reconcile steps share one runCatching, so a failure in the delete step skips
            // the compression step. Neither failure is shown to the user.
            runCatching { reconcileDeleteAfterReopen(executor); reconcileCompressionAfterReopen(compressor) }
        }
        runCatching {
            // The scan runs first, because the confirmation check and the new list both depend on
            // it.
            val fresh = withContext(Dispatchers.IO) { reloadFreshScan(analyzer) }
            confirmed.value = withContext(Dispatchers.IO) { reloadAnalysis(analyzer, fresh) }
            plans.value = fresh
            // The journals are read after the scan. The finished and unfinished flags below are
            // derived from them.
            states = withContext(Dispatchers.IO) { F22StatesLoader(executor, compressor).load() }
            outcome = withContext(Dispatchers.IO) { loadLastOrganizeOutcome(context) }
        }.onFailure { if (it is CancellationException) throw it else error.value = it.message ?: "读取照片失败" }
        // This is reached after a failure as well, so the empty-state texts can appear even when
        // the scan failed.
        loaded = true
    }
    // The caller is told when a full-page view (a photo detail or the run details) is open. For
    // example, opening a card's detail turns this true, and going back turns it false.
    val immersive = selected.value != null || showDetails
    LaunchedEffect(immersive) { onImmersiveChanged(immersive) }

    // The service hands out each system request once; its result goes back to the service.
    var approval by remember { mutableStateOf<F22OrganizeService.Approval?>(null) }
    // A result arriving with no stored approval reports nothing. RESULT_OK counts as approved, and
    // any other code counts as refused.
    val approvalLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        approval?.let { F22OrganizeService.finishApproval(context, it.kind, it.id, result.resultCode == Activity.RESULT_OK) }
        approval = null
    }
    // Stores the approval before launching, so the result callback knows which kind and id to
    // report. A null lookup launches nothing.
    fun launchApproval(found: F22OrganizeService.Approval?) {
        if (found == null) return
        approval = found
        approvalLauncher.launch(IntentSenderRequest.Builder(found.pending.intentSender).build())
    }
    // A requestId of 0 is treated as no request. Each new id while WAITING_APPROVAL asks the
    // service for its request once.
    LaunchedEffect(live.mode, live.requestId) {
        if (live.mode == F22OrganizeService.Mode.WAITING_APPROVAL && live.requestId != 0L) {
            launchApproval(F22OrganizeService.uiApproval(live.requestId))
        }
    }

    val (deleteState, compressState) = states
    val hasExecution = deleteState != null || compressState != null
    // A journal counts as unfinished when its phase is not COMPLETE. A missing journal never
    // counts as unfinished.
    val unfinished = deleteState?.phase?.let { it != F22DeleteExecution.Phase.COMPLETE } == true ||
        compressState?.phase?.let { it != F22CompressionExecution.Phase.COMPLETE } == true
    // Read after live above, so the screen recomposes when the service's mode changes.
    val active = F22OrganizeService.isActive()
    // Finished means the service is idle and there is either a stored outcome or a journal with
    // nothing unfinished. For example, a COMPLETE delete journal with no compression journal and
    // no outcome gives hasExecution true and unfinished false, so finished is true.
    val finished = !active && (outcome != null || (hasExecution && !unfinished))

    // Runs the finish bookkeeping off the main thread and ignores its failure. It then closes the
    // details and progress views, and either moves on to the next screen or rescans in place.
    fun finishOverview(next: Boolean) {
        scope.launch {
            withContext(Dispatchers.IO) { runCatching { F22FinishOverview(context, hasExecution).run() } }
            showDetails = false
            showProgress = false
            if (next) onPhotoNext() else reloadTick++
        }
    }

    // The scope is read when the button is tapped. CURRENT uses the filtered list passed in.
    // TRANSFERRED, COMPRESS and DELETE filter the whole plan list and ignore the display filter.
    fun saveBulk(restore: Boolean, choice: F22Choice, visible: List<F22PhotoPlan>) {
        val captured = when (bulkScope) {
            F22BulkScope.ALL -> plans.value
            F22BulkScope.CURRENT -> visible
            F22BulkScope.TRANSFERRED -> plans.value.filter { it.previousTransfer }
            F22BulkScope.COMPRESS -> plans.value.filter { it.choice == F22Choice.COMPRESS }
            F22BulkScope.DELETE -> plans.value.filter { it.choice == F22Choice.DELETE }
        }
        saving.value = true
        // The write and the rescan run together off the main thread. On success, the list and
        // confirmation flag are replaced with the stored results instead of being patched locally.
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val fresh = saveBulkFreshScan(restore, analyzer, captured, choice)
                    fresh to saveBulkAnalysis(analyzer, fresh)
                }
            }.onSuccess { (fresh, isConfirmed) ->
                plans.value = fresh
                confirmed.value = isConfirmed
                error.value = null
            }.onFailure { error.value = it.message ?: "保存失败" }
            // saving is cleared after both success and failure, which re-enables the buttons.
            saving.value = false
        }
    }

    fun startOrganize() {
        // An empty selection becomes null, which means the whole plan is used.
        val limitedKeys = selectedKeys.value.takeIf { it.isNotEmpty() }
        // The snapshot is built only when there is a selection. It maps each selected sourceKey to
        // its uri, size, modified time and choice, so StartConfirmedOrganizeResult can refuse to
        // start if any of these changed since the user confirmed.
        val snapshot = plans.value.filter { limitedKeys != null && it.photo.sourceKey in limitedKeys }.associate {
            it.photo.sourceKey to (it.photo.uri.toString() to (it.photo.sizeBytes to (it.photo.dateModifiedEpochSeconds to it.choice)))
        }
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // requireQaNames is false here, so the test-name check in
                    // StartConfirmedOrganizeResult is skipped.
                    StartConfirmedOrganizeResult(analyzer, limitedKeys, snapshot, false, context, executor, compressor).invoke()
                }
            }.onSuccess { (delete, compress) ->
                if (delete == null && compress == null) {
                    error.value = "方案里没有要删除或压缩的照片"
                } else {
                    error.value = null
                    selectedKeys.value = emptySet()
                    F22OrganizeService.start(context)
                    showProgress = true
                }
            }.onFailure { error.value = it.message ?: "整理没有开始" }
            // A reload follows both success and failure, so the new journals and confirmation
            // state appear.
            reloadTick++
        }
    }

    val item = selected.value
    val visible = plans.value.filter { filter.matches(it) }
    Box(Modifier.fillMaxSize()) {
        when {
            // This is the detail page for one plan. It wins over every other page while a plan is
            // selected.
            item != null -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                TextButton(onClick = { selected.value = null }, content = ComposableSingletonsF22SpaceReviewScreenKt.backText)
                F22LiveThumbnail(item.photo.uri, 280.dp, f22ChoiceColor(item.choice))
                Text(item.photo.displayName, style = MaterialTheme.typography.titleMedium)
                Text(f22PhotoDate(item.photo.dateAddedEpochSeconds), style = MaterialTheme.typography.bodySmall)
                Text(f22SpaceLine(item, F22SavingsEstimator.photoSaving(item), true), style = MaterialTheme.typography.bodySmall)
                Text(f22PlainPhotoState(item), style = MaterialTheme.typography.bodyMedium)
                Text("建议：${item.reason}", style = MaterialTheme.typography.bodySmall)
                // Protected plans show a fixed text and no choice buttons, so their choice cannot
                // be edited here.
                if (item.protected) {
                    Text("这张照片已决定保留，不能修改", color = F22Green)
                } else {
                    // Each button writes one decision through saveDecision. saving is set before
                    // the launch, so a second tap cannot start a parallel write.
                    listOf(F22Choice.KEEP, F22Choice.DELETE, F22Choice.COMPRESS, F22Choice.REVIEW).forEach { choice ->
                        OutlinedButton(
                            onClick = {
                                saving.value = true
                                scope.launch { saveDecision(analyzer, item, choice, plans, confirmed, selected, error, saving) }
                            },
                            enabled = !saving.value,
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(f22PlainChoice(choice), color = if (item.choice == choice) f22ChoiceColor(choice) else Color.Unspecified) }
                    }
                }
                // The detail page shows the same error state as the list, so a failed save stays
                // visible here.
                error.value?.let { Text(it, color = F22Red) }
            }
            showDetails -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed on Unit, this runs each time the details page enters composition, so it
                // always opens at the top.
                LaunchedEffect(Unit) { resetDetailsScroll(detailsState) }
                Text("本次整理详情", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                LazyColumn(Modifier.weight(1f), state = detailsState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The delete journal gives a single summary line. The compression journal
                    // gives one line per row.
                    deleteState?.let { state ->
                        item { Text("删除：已删除 ${state.deleted} 张，跳过 ${state.skipped} 张，未处理 ${state.remainingCount} 张，释放 ${f22Bytes(state.releasedBytes)}") }
                    }
                    compressState?.rows?.let { rows ->
                        items(rows.size) { index ->
                            val row = rows[index]
                            val step = when (row.step) {
                                // The saving for a row is its original size minus the staged size,
                                // with a floor of 0. For example, a 5 MB row staged at 6 MB shows
                                // 0.
                                F22CompressionExecution.Step.DONE -> "已压缩，省 ${f22Bytes((row.size - row.stageBytes).coerceAtLeast(0L))}"
                                F22CompressionExecution.Step.SKIPPED -> "已跳过：${row.skipReason}"
                                F22CompressionExecution.Step.TODO -> "未处理"
                                else -> "等待确认替换"
                            }
                            Text("${row.displayName} · $step", style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                OutlinedButton(onClick = { showDetails = false }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsF22SpaceReviewScreenKt.backToResultText)
            }
            finished -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Values from the stored outcome win. Without an outcome, the journals are used,
                // and a missing journal counts as 0.
                val compressed = outcome?.compressed ?: compressState?.completed ?: 0
                val deleted = outcome?.deleted ?: deleteState?.deleted ?: 0
                // Without an outcome, skips from both journals are added together. For example, 2
                // compression skips and 1 delete skip show 3.
                val skipped = outcome?.skipped ?: ((compressState?.skipped ?: 0) + (deleteState?.skipped ?: 0))
                val saved = outcome?.savedBytes ?: ((compressState?.savedBytes ?: 0L) + (deleteState?.releasedBytes ?: 0L))
                // A stopped outcome gets the "ended" title instead of the "completed" one.
                Text(if (outcome?.stopped == true) "本次整理已结束" else "本次整理已完成", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                Text("已删除 $deleted 张，已压缩 $compressed 张，跳过 $skipped 张", style = MaterialTheme.typography.bodyLarge)
                Text("实际腾出 ${f22Bytes(saved)}", color = F22Green, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // This can appear when an outcome exists while a journal still has unfinished
                // work.
                if (unfinished) Text("还有没处理完的照片，任务记录已保留", style = MaterialTheme.typography.bodySmall)
                OutlinedButton(onClick = { showDetails = true }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsF22SpaceReviewScreenKt.viewOrganizeDetailsText)
                Button(onClick = { finishOverview(next = true) }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsF22SpaceReviewScreenKt.summaryEndOrganizeText)
                TextButton(onClick = { finishOverview(next = false) }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsF22SpaceReviewScreenKt.summaryCloseText)
            }
            // The progress page needs both the user's request and a run that is active or
            // unfinished. When both end, the list or finished page takes over without any action
            // from the user.
            showProgress && (active || unfinished) -> Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("整理进度", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // The service's message is used first. If it is blank, the compression journal's
                // message is used, then the delete journal's, then nothing.
                Text(live.message.ifBlank { compressState?.message ?: deleteState?.message.orEmpty() })
                // The bar is hidden while total is 0, so the division below never has a zero
                // divisor.
                if (live.total > 0) {
                    LinearProgressIndicator(progress = { live.examined.toFloat() / live.total }, modifier = Modifier.fillMaxWidth())
                    Text("已核验 ${live.examined} / ${live.total} 张 · 完成 ${live.completed} 张 · 跳过 ${live.skipped} 张 · 已腾出 ${f22Bytes(live.savedBytes)}", style = MaterialTheme.typography.bodySmall)
                }
                if (live.mode == F22OrganizeService.Mode.WAITING_APPROVAL) {
                    // The retry call re-fetches the pending request for the same id and opens the
                    // system dialog again.
                    Button(onClick = { launchApproval(F22OrganizeService.retryUiApproval(live.requestId)) }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsF22SpaceReviewScreenKt.openSystemConfirmText)
                } else if (!active && unfinished) {
                    Button(onClick = { F22OrganizeService.start(context) }, modifier = Modifier.fillMaxWidth()) { Text("继续整理") }
                }
                OutlinedButton(onClick = { showProgress = false }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsF22SpaceReviewScreenKt.progressBackToPlanText)
                // Ending goes through a confirmation dialog and does not end the service directly.
                TextButton(onClick = { showEnd = true }, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsF22SpaceReviewScreenKt.progressEndOrganizeText)
            }
            else -> Column(Modifier.fillMaxSize()) {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("腾空间", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    TextButton(onClick = { showMore = true }, content = ComposableSingletonsF22SpaceReviewScreenKt.moreText)
                }
                // Shown while a run is active or a journal is unfinished. Restarting is offered
                // only when the service is not active.
                if (active || unfinished) {
                    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(if (active) "正在整理照片" else "上次整理还没完成", fontWeight = FontWeight.Bold)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Button(onClick = { showProgress = true }, content = ComposableSingletonsF22SpaceReviewScreenKt.viewProgressText)
                                if (!active) OutlinedButton(onClick = { showRestart = true }, content = ComposableSingletonsF22SpaceReviewScreenKt.abandonAndRestartText)
                            }
                        }
                    }
                }
                // The empty state needs loaded, so it is not shown before the first scan finishes.
                if (loaded && plans.value.isEmpty()) {
                    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("手机里没有需要整理的照片")
                        OutlinedButton(onClick = { reloadTick++ }, content = ComposableSingletonsF22SpaceReviewScreenKt.recheckPhonePhotosText)
                        Button(onClick = onPhotoNext) { Text("去看照片") }
                    }
                } else {
                    // The summary always covers the whole plan list, not the current filter or
                    // selection.
                    val summary = F22SavingsEstimator.estimate(plans.value)
                    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text("预计可腾出 ${f22Bytes(summary.totalBytes)}（约 ${summary.estimatedPercent}%）", fontWeight = FontWeight.Bold)
                                Text(
                                    "删除 ${plans.value.count { it.choice == F22Choice.DELETE }} 张 · 压缩 ${plans.value.count { it.choice == F22Choice.COMPRESS }} 张 · 待确认 ${plans.value.count { it.choice == F22Choice.REVIEW }} 张",
                                    style = MaterialTheme.typography.bodySmall,
                                )
                                // Some compressions cannot be estimated ahead. Their count is
                                // shown separately instead of being added to the total.
                                if (summary.unestimatedCompressionCount > 0) Text("${summary.unestimatedCompressionCount} 张的压缩收益要实际压缩后才知道", style = MaterialTheme.typography.bodySmall)
                            }
                            TextButton(onClick = { showMore = true }, content = ComposableSingletonsF22SpaceReviewScreenKt.editText)
                        }
                    }
                    Text(
                        "${filter.label} · ${visible.size} 张" + (if (selectedKeys.value.isNotEmpty()) " · 已选 ${selectedKeys.value.size} 张" else "") +
                            if (confirmed.value) " · 方案已确认" else "",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    )
                    error.value?.let { Text(it, color = F22Red, modifier = Modifier.padding(horizontal = 16.dp)) }
                    LazyColumn(Modifier.weight(1f).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The "no photos for this filter" item also waits for loaded, for the same
                        // reason as the empty state.
                        if (loaded && visible.isEmpty()) item(content = ComposableSingletonsF22SpaceReviewScreenKt.noPhotosForFilterText)
                        // Items are keyed by sourceKey, so cards keep their identity when a rescan
                        // reorders or replaces plans. Every item has the same null content type.
                        items(
                            count = visible.size,
                            key = ItemsDefaultKey({ it.photo.sourceKey }, visible),
                            contentType = ItemsDefaultContentType(ItemsDefaultKeyNull, visible),
                        ) { index -> ItemsDefaultItemContent(index, visible, selectedKeys, selected, simpleUi) }
                    }
                    // Starting is blocked while a run is active, a journal is unfinished or a
                    // write is in progress. Each of those would conflict with a new run.
                    Button(
                        onClick = { showStart = true },
                        enabled = !active && !unfinished && !saving.value,
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                    ) { Text(if (selectedKeys.value.isEmpty()) "按方案开始整理" else "整理所选 ${selectedKeys.value.size} 张") }
                }
            }
        }
    }

    // One dialog holds the display filter, the card style toggle, the bulk scope and the bulk
    // actions. The bulk actions use the scope selected here.
    if (showMore) {
        AlertDialog(
            onDismissRequest = { showMore = false },
            title = { Text("筛选与批量修改") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("显示", fontWeight = FontWeight.Bold)
                    F22PhotoStatusFilter.entries.forEach { entry ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = filter == entry, onClick = { filter = entry })
                            Text(entry.label)
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = simpleUi, onCheckedChange = { simpleUi = it })
                        Text("简洁显示")
                    }
                    Text("批量修改范围", fontWeight = FontWeight.Bold)
                    F22BulkScope.entries.forEach { entry ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = bulkScope == entry, onClick = { bulkScope = entry })
                            Text(entry.label)
                        }
                    }
                    // Each action writes its choice to every plan in the current bulk scope, then
                    // rescans.
                    listOf(F22Choice.KEEP, F22Choice.DELETE, F22Choice.COMPRESS, F22Choice.REVIEW).forEach { choice ->
                        TextButton(onClick = { saveBulk(false, choice, visible) }, enabled = !saving.value) { Text("全部设为${choice.label}") }
                    }
                    // With restore true, the choice argument is not used: saveBulkFreshScan calls
                    // restoreSystemSuggestions instead of setGroupDecision.
                    TextButton(onClick = { saveBulk(true, F22Choice.KEEP, visible) }, enabled = !saving.value) { Text("恢复系统建议") }
                }
            },
            confirmButton = { TextButton(onClick = { showMore = false }, content = ComposableSingletonsF22SpaceReviewScreenKt.filterCloseText) },
            dismissButton = { TextButton(onClick = { showMore = false }, content = ComposableSingletonsF22SpaceReviewScreenKt.backToOrganizeText) },
        )
    }
    if (showStart) {
        // The dialog covers the selection, or every plan when nothing is selected. This is the
        // same scope that startOrganize uses.
        val scoped = plans.value.filter { selectedKeys.value.isEmpty() || it.photo.sourceKey in selectedKeys.value }
        AlertDialog(
            onDismissRequest = { showStart = false },
            title = { Text("开始整理？") },
            text = {
                Text(
                    "将删除 ${scoped.count { it.choice == F22Choice.DELETE && !it.protected }} 张、压缩 ${scoped.count { it.choice == F22Choice.COMPRESS && !it.protected }} 张，" +
                        "预计腾出 ${f22Bytes(F22SavingsEstimator.estimate(scoped).totalBytes)}。每一批都要你在系统弹窗里再确认。"
                )
            },
            confirmButton = { Button(onClick = { showStart = false; startOrganize() }, content = ComposableSingletonsF22SpaceReviewScreenKt.confirmStartText) },
            dismissButton = { TextButton(onClick = { showStart = false }, content = ComposableSingletonsF22SpaceReviewScreenKt.notNowText) },
        )
    }
    if (showEnd) {
        AlertDialog(
            onDismissRequest = { showEnd = false },
            title = { Text("结束本次整理？") },
            text = { Text("已完成的结果会保留，还没处理的照片不会改动。") },
            confirmButton = { Button(onClick = { showEnd = false; F22OrganizeService.end(context) }, content = ComposableSingletonsF22SpaceReviewScreenKt.confirmEndText) },
            dismissButton = { TextButton(onClick = { showEnd = false }, content = ComposableSingletonsF22SpaceReviewScreenKt.continueOrganizingText) },
        )
    }
    if (showRestart) {
        AlertDialog(
            onDismissRequest = { showRestart = false },
            title = { Text("放弃旧任务？") },
            text = { Text("已完成的结果会保留；没完成的压缩副本会清理掉，然后重新扫描手机照片。") },
            confirmButton = {
                Button(
                    onClick = {
                        showRestart = false
                        scope.launch {
                            // The restart report is not used. Only a failure is shown.
                            runCatching { withContext(Dispatchers.IO) { restartInterruptedJobs(context) } }
                                .onFailure { error.value = it.message ?: "放弃旧任务失败" }
                            // The progress view is closed and a reload is asked for, so the rescan
                            // the dialog promises actually happens.
                            showProgress = false
                            reloadTick++
                        }
                    },
                    content = ComposableSingletonsF22SpaceReviewScreenKt.confirmAbandonAndRescanText,
                )
            },
            dismissButton = { TextButton(onClick = { showRestart = false }, content = ComposableSingletonsF22SpaceReviewScreenKt.backToCurrentTaskText) },
        )
    }
}

/**
 * Shows a tinted, bordered box that fills in with the thumbnail once it loads. If loading fails,
 * the box stays empty.
 */
@Composable
private fun F22LiveThumbnail(uri: Uri, size: Dp, hue: Color) {
    val context = LocalContext.current
    // Loading is keyed on the uri, so a card reused for another photo reloads its image. The
    // bitmap is null until decoding finishes off the main thread.
    val bitmap by produceState<Bitmap?>(null, uri) { value = withContext(Dispatchers.IO) { loadLiveThumbnail(context, uri) } }
    Box(
        Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(hue.copy(alpha = 0.12f)).border(2.dp, hue, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        bitmap?.let { Image(it.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/**
 * Converts bytes to MB and switches to GB from 1024 MB up. For example, 1,572,864 bytes shows 1.5
 * MB, and 1,610,612,736 bytes is 1536 MB, which shows 1.5 GB. Negative values show as 0.0 MB, and
 * the decimal separator follows the default locale.
 */
private fun f22Bytes(bytes: Long): String {
    val mb = bytes.coerceAtLeast(0L) / 1024.0 / 1024.0
    return if (mb >= 1024.0) String.format("%.1f GB", mb / 1024.0) else String.format("%.1f MB", mb)
}

/**
 * Seconds are multiplied by 1000 to get the milliseconds Date expects. The text uses the device's
 * locale and time zone.
 */
private fun f22PhotoDate(epochSeconds: Long): String =
    SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(epochSeconds * 1000L))

/** Size of the photo and what the plan saves; detailed adds the file type. */
private fun f22SpaceLine(item: F22PhotoPlan, savingBytes: Long, detailed: Boolean): String = buildString {
    // The saving part appears only when it is positive.
    append("占用 ").append(f22Bytes(item.photo.sizeBytes))
    if (savingBytes > 0L) append(" · 预计省 ").append(f22Bytes(savingBytes))
    if (detailed) append(" · ").append(item.photo.mimeType)
}

/**
 * The cases are checked in order, so a protected photo that was also transferred shows only the
 * protected text. The compressed state is detected from the case-insensitive BPF22_ name prefix.
 */
private fun f22PlainPhotoState(item: F22PhotoPlan): String = when {
    item.protected -> "已决定保留"
    item.previousTransfer -> "已传到相框，手机里这张可以删"
    item.photo.displayName.startsWith("BPF22_", ignoreCase = true) -> "以前缩小过"
    else -> "只在手机里 · ${f22Bytes(item.photo.sizeBytes)}"
}

private fun f22PlainChoice(choice: F22Choice): String = when (choice) {
    F22Choice.KEEP -> "留着不动"
    F22Choice.DELETE -> "从手机删除"
    F22Choice.COMPRESS -> "压缩变小"
    // CHECK_PAD shows the same text as REVIEW.
    F22Choice.REVIEW, F22Choice.CHECK_PAD -> "待你决定"
}

private fun f22ChoiceColor(choice: F22Choice): Color = when (choice) {
    F22Choice.KEEP -> F22Green
    F22Choice.DELETE -> F22Red
    F22Choice.COMPRESS -> F22Blue
    // CHECK_PAD gets the same grey as REVIEW.
    F22Choice.REVIEW, F22Choice.CHECK_PAD -> Color(0xFF757575)
}

/**
 * Each entry's label is shown as a radio option in the bulk dialog.
 */
private enum class F22BulkScope(val label: String) {
    ALL("全部照片"),
    CURRENT("当前筛选"),
    TRANSFERRED("已转存"),
    COMPRESS("当前压缩"),
    DELETE("当前删除"),
}

/**
 * Each entry's label is shown in the filter dialog and in the list header.
 */
private enum class F22PhotoStatusFilter(val label: String) {
    ALL("全部照片"),
    TRANSFERRED("已传到相框"),
    NOT_TRANSFERRED("未传到相框"),
    COMPRESSED("以前缩小过"),
    ORIGINAL("还没缩小过"),
    ;

    fun matches(item: F22PhotoPlan): Boolean {
        // Uses the same case-insensitive BPF22_ name prefix as f22PlainPhotoState.
        val compressed = item.photo.displayName.startsWith("BPF22_", ignoreCase = true)
        return when (this) {
            ALL -> true
            TRANSFERRED -> item.previousTransfer
            NOT_TRANSFERRED -> !item.previousTransfer
            COMPRESSED -> compressed
            ORIGINAL -> !compressed
        }
    }
}

/**
 * Draws the card's checkbox, thumbnail and text. The simple style shows the state and a plain
 * choice. The detailed style adds the date and size, and marks transferred photos.
 */
@Composable
private fun ColumnScope.PlanCardContent(
    simpleUi: Boolean,
    item: F22PhotoPlan,
    checked: Boolean,
    hue: Color,
    selectedKeys: MutableState<Set<String>>,
    savingBytes: Long
) {
    Row(
        Modifier.fillMaxWidth().padding(if (simpleUi) 8.dp else 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Toggling adds or removes the photo's sourceKey from the shared set. The checkbox is
        // disabled for protected photos, so they can never be part of a selection.
        Checkbox(checked, { value -> selectedKeys.value = if (value) selectedKeys.value + item.photo.sourceKey else selectedKeys.value - item.photo.sourceKey }, enabled = !item.protected)
        F22LiveThumbnail(item.photo.uri, if (simpleUi) 64.dp else 68.dp, hue)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            if (!simpleUi) {
                Text(f22PhotoDate(item.photo.dateAddedEpochSeconds), style = MaterialTheme.typography.bodySmall)
                Text(f22SpaceLine(item, savingBytes, false), style = MaterialTheme.typography.bodySmall)
            }
            if (simpleUi) {
                Text(f22PlainPhotoState(item), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text(f22PlainChoice(item.choice), color = hue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            } else {
                // REVIEW and CHECK_PAD share one fixed text. Every other choice shows its own
                // label.
                Text(if (item.choice == F22Choice.REVIEW || item.choice == F22Choice.CHECK_PAD) "\u5f85\u786e\u8ba4" else item.choice.label, color = hue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                if (item.previousTransfer) Text("\u5df2\u8f6c\u5b58 \u00b7 \u624b\u673a\u8bb0\u5f55", color = F22Green, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Builds one list card. A tap on the card opens the detail page, and the checkbox inside edits the
 * selection.
 */
@Composable
internal fun LazyItemScope.ItemsDefaultItemContent(
    index: Int,
    items: List<F22PhotoPlan>,
    selectedKeys: MutableState<Set<String>>,
    selected: MutableState<F22PhotoPlan?>,
    simpleUi: Boolean
) {
    val plan = items[index]
    val color = f22ChoiceColor(plan.choice)
    // This is the saving value from photoSaving. It is passed on as savingBytes.
    val savedMb = F22SavingsEstimator.photoSaving(plan)
    // Whether this plan's photo is part of the current multi-selection
    val selectedBoolean = selectedKeys.value.contains(plan.photo.sourceKey)
    // Remembered per plan, so the same click action is reused until the plan object changes.
    val onClick = remember(plan) { F22SelectPlanAction(plan, selected) }
    val modifier = Modifier.fillMaxWidth()
    Card(modifier = modifier.clickable(onClick = onClick)) {
        PlanCardContent(simpleUi, plan, selectedBoolean, color, selectedKeys, savedMb)
    }
}

/**
 * Turns the per-plan key function into the index-based form the lazy list needs. The index must be
 * valid in the same list whose size was given as count.
 */
internal class ItemsDefaultKey(
    private val key: (F22PhotoPlan) -> Any,
    private val items: List<F22PhotoPlan>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}

/**
 * Adapts a per-plan content-type function to an index, in the same way ItemsDefaultKey does for
 * keys.
 */
internal class ItemsDefaultContentType(
    private val contentType: (F22PhotoPlan) -> Any?,
    private val items: List<F22PhotoPlan>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

/**
 * Always returns null, so every card has the same content type.
 */
internal object ItemsDefaultKeyNull : (F22PhotoPlan) -> Any? {
    override fun invoke(item: F22PhotoPlan): Any? = null
}

/**
 * Selecting a plan opens its detail page, because the screen switches on selected.
 */
private class F22SelectPlanAction(
    private val item: F22PhotoPlan,
    private val selected: MutableState<F22PhotoPlan?>
) : () -> Unit {
    override fun invoke() {
        selected.value = item
    }
}

/**
 * Removes the observer that was added in the DisposableEffect, once the effect leaves composition
 * or its owner key changes.
 */
private class F22ObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}

/**
 * Reads both journals in one call. Either one is null when no job of that kind is stored.
 */
private class F22StatesLoader(
    private val executor: F22DeleteExecution,
    private val compressor: F22CompressionExecution
) {
    fun load(): Pair<F22DeleteExecution.State?, F22CompressionExecution.State?> =
        executor.load() to compressor.load()
}

/**
 * Reconciles an interrupted delete after the app is reopened.
 */
private suspend fun reconcileDeleteAfterReopen(executor: F22DeleteExecution): F22DeleteExecution.State? =
    executor.reconcileAfterReopen()

/**
 * Reconciles an interrupted compression batch after the app is reopened.
 */
private suspend fun reconcileCompressionAfterReopen(
    compressor: F22CompressionExecution
): F22CompressionExecution.State? = compressor.reconcileAfterReopen()

/**
 * Returns a fresh scan of the phone's photos as plans.
 */
private suspend fun CoroutineScope.reloadFreshScan(
    analyzer: F22SpaceAnalyzer
): List<F22PhotoPlan> = analyzer.scan()

/**
 * Checks whether the fresh scan still matches the stored confirmation. The result drives the
 * "confirmed" text in the header.
 */
private suspend fun CoroutineScope.reloadAnalysis(
    analyzer: F22SpaceAnalyzer,
    fresh: List<F22PhotoPlan>
): Boolean = analyzer.isConfirmed(fresh)

/**
 * Stores one decision, then patches only the plan with the matching sourceKey locally, without a
 * rescan. The confirmation flag is cleared, because the plan no longer matches what was confirmed.
 */
private suspend fun saveDecision(
    analyzer: F22SpaceAnalyzer,
    item: F22PhotoPlan,
    choice: F22Choice,
    plans: MutableState<List<F22PhotoPlan>>,
    confirmed: MutableState<Boolean>,
    selected: MutableState<F22PhotoPlan?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    try {
        // The decision is written before the local list changes, so a failed write leaves the list
        // as it was.
        withContext(Dispatchers.IO) { analyzer.setDecision(item, choice) }
        plans.value = plans.value.map { plan ->
            if (plan.photo.sourceKey == item.photo.sourceKey) {
                plan.copy(choice = choice, reason = "用户已选择")
            } else {
                plan
            }
        }
        confirmed.value = false
        // Closing the detail page after success returns the user to the list.
        selected.value = null
        error.value = null
    } catch (exception: Exception) {
        error.value = exception.message ?: "保存失败"
    } finally {
        // saving is cleared in finally, so the buttons come back after both success and failure.
        saving.value = false
    }
}

/**
 * Writes either the restored suggestions or the group choice for the captured plans. It then
 * rescans, so the returned list shows the stored decisions.
 */
private suspend fun CoroutineScope.saveBulkFreshScan(
    restore: Boolean,
    analyzer: F22SpaceAnalyzer,
    captured: List<F22PhotoPlan>,
    choice: F22Choice
): List<F22PhotoPlan> {
    if (restore) analyzer.restoreSystemSuggestions(captured)
    else analyzer.setGroupDecision(captured, choice)
    return analyzer.scan()
}

private suspend fun CoroutineScope.saveBulkAnalysis(
    analyzer: F22SpaceAnalyzer,
    fresh: List<F22PhotoPlan>
): Boolean = analyzer.isConfirmed(fresh)

/**
 * Checks that the plan the user confirmed still holds against a fresh scan. It then confirms it
 * and begins the delete and compression jobs, returning their journals. Each check throws
 * IllegalStateException with a user-facing message.
 */
internal class StartConfirmedOrganizeResult(
    private val analyzer: F22SpaceAnalyzer,
    private val limitedKeys: Set<String>?,
    private val snapshot: Map<String, Pair<String, Pair<Long, Pair<Long, F22Choice>>>>,
    private val requireQaNames: Boolean,
    private val context: Context,
    private val executor: F22DeleteExecution,
    private val compressor: F22CompressionExecution,
) {
    operator fun invoke(): Pair<F22DeleteExecution.State?, F22CompressionExecution.State?> {
        val plans = analyzer.scan()
        val locked = limitedKeys
        if (locked != null) {
            // Every selected key must have a snapshot entry. For example, 3 selected keys with
            // only 2 matching plans give a snapshot of size 2, and the start is refused.
            check(locked.isNotEmpty() && snapshot.size == locked.size) { "未选中可整理的照片" }
            if (requireQaNames) {
                // When enabled, every selected photo must carry the test name prefix.
                check(plans.filter { it.photo.sourceKey in locked }
                    .all { it.photo.displayName.startsWith("BPFQA_P6_TEST_", ignoreCase = true) }) {
                    "本次测试范围包含非测试照片，已拒绝启动"
                }
            }
            // The selected photos must still match what the user confirmed.
            val current = plans.filter { it.photo.sourceKey in locked }.associate {
                it.photo.sourceKey to (it.photo.uri.toString() to
                    (it.photo.sizeBytes to (it.photo.dateModifiedEpochSeconds to it.choice)))
            }
            // Any change to a selected photo's uri, size, modified time or choice makes the maps
            // differ, and the start is refused.
            check(current == snapshot) { "所选照片已变化，请重新确认" }
            // At least one selected photo must be an unprotected DELETE or COMPRESS. Otherwise
            // there is nothing to execute.
            check(plans.any { it.photo.sourceKey in locked && !it.protected && it.choice in setOf(F22Choice.DELETE, F22Choice.COMPRESS) }) { "所选照片没有可执行的整理操作" }
        }
        // The stored confirmation is written from this scan and must then match it, before any job
        // begins.
        analyzer.confirm(plans)
        check(F22ReviewConfirmationStore(context).matches(plans)) { "方案发生变化，请重新确认" }
        // A delete job begins only if an unprotected DELETE lies within the scope. Otherwise the
        // delete journal stays null.
        val delete = plans.takeIf { plans -> plans.any { it.choice == F22Choice.DELETE && !it.protected && (limitedKeys == null || it.photo.sourceKey in limitedKeys) } }
            ?.let { executor.beginFromConfirmedPlan(limitedKeys) }
        // The compression job follows the same rule for COMPRESS. If both are null, the caller
        // reports that the plan had nothing to do.
        val compress = plans.takeIf { plans -> plans.any { it.choice == F22Choice.COMPRESS && !it.protected && (limitedKeys == null || it.photo.sourceKey in limitedKeys) } }
            ?.let { compressor.beginFromConfirmedPlan(limitedKeys) }
        return delete to compress
    }
}

/**
 * Clears the interrupted jobs through F22OrganizeRestart and returns its report.
 */
private suspend fun CoroutineScope.restartInterruptedJobs(
    context: Context
): F22OrganizeRestart.Report = F22OrganizeRestart(context).restartFromCurrentJobs()

/**
 * Loads the most recent organize outcome. Returns null when it is unavailable
 * or loading fails.
 */
private suspend fun loadLastOrganizeOutcome(context: Context): F22OrganizeFinish.Outcome? =
    runCatching { F22OrganizeFinish(context).lastResult() }.getOrNull()

/**
 * The completion step runs only when a journal existed. The last result is acknowledged in every
 * case.
 */
private class F22FinishOverview(
    private val context: Context,
    private val hasExecution: Boolean
) {
    fun run() {
        val finish = F22OrganizeFinish(context)
        if (hasExecution) finish.finishAfterCompletion()
        finish.acknowledgeLast()
    }
}

/**
 * Moves the list to its first item with no offset.
 */
private suspend fun resetDetailsScroll(state: LazyListState) {
    state.scrollToItem(index = 0, scrollOffset = 0)
}

/**
 * Loads the card thumbnail for a live item. Returns null when loading fails.
 */
private suspend fun loadLiveThumbnail(context: Context, uri: Uri): Bitmap? = runCatching {
    // Asks for a thumbnail 180 pixels on target. Any failure is turned into null, and the card
    // then shows an empty box.
    MediaThumbnailCompat.load(context = context, uri = uri, targetPx = 180)
}.getOrNull()
