/*
 * Runs a photo-organizing job as a foreground service, working through compression steps first and
 * then deletion steps, with each step loaded from and advanced by the comp and del executors.
 * Callers send it intents through the companion helpers, and anyone in the process reads progress
 * from the shared live StateFlow. When an executor returns a PendingIntent for a system dialog,
 * runLoop stores it as an Approval and returns. The UI then claims it through uiApproval, and the
 * dialog result comes back as ACTION_RESULT, which reconciles the step and may relaunch the loop.
 * Pause and end are volatile flags that the loop polls, so they take effect only between steps.
 */
package com.example.bestphotoframe.foundation.phone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.provider.MediaStore
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.bestphotoframe.ui.phone.PhoneDashboardActivity

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Foreground service that runs the F22 compression and deletion tasks
 * and publishes their progress through [live].
 */
class F22OrganizeService : Service() {
    /**
     * isActive counts RUNNING, PAUSING, WAITING_APPROVAL and STOPPING as active, and notification
     * marks only RUNNING, PAUSING and STOPPING as ongoing.
     */
    enum class Mode { IDLE, RUNNING, PAUSING, PAUSED, WAITING_APPROVAL, COMPLETE, ERROR, STOPPING, STOPPED }

    /**
     * Carried as its name string in the ACTION_RESULT extras and parsed back with valueOf.
     */
    enum class Kind { COMPRESS, DELETE }

    /**
     * The id comes from sequence, so it is at least 1, and ACTION_RESULT is accepted only when
     * both its id and its kind match the stored approval.
     */
    data class Approval(val id: Long, val kind: Kind, val pending: PendingIntent)

    /**
     * emit always builds examined as completed plus skipped, and revision grows by one on every
     * write, so StateFlow never conflates two snapshots that would otherwise be equal.
     */
    data class Live(
        val mode: Mode = Mode.IDLE,
        val total: Int = 0,
        val examined: Int = 0,
        val completed: Int = 0,
        val skipped: Int = 0,
        val savedBytes: Long = 0L,
        val message: String = "",
        val requestId: Long = 0L,
        val revision: Long = 0L
    )

    /**
     * This state lives in the companion, so it outlives any single service instance and is shared
     * with UI code in the same process.
     */
    companion object {
        private const val TAG = "BPF_F22_Organize"
        private const val CHANNEL = "bpf_f22_organize"
        private const val NOTIFICATION = 27822
        private const val ACTION_START = "bpf.f22.organize.start"
        private const val ACTION_PAUSE = "bpf.f22.organize.pause"
        private const val ACTION_END = "bpf.f22.organize.end"
        private const val ACTION_RESULT = "bpf.f22.organize.result"
        private const val EXTRA_KIND = "kind"
        private const val EXTRA_ID = "requestId"
        private const val EXTRA_APPROVED = "approved"
        /**
         * incrementAndGet starts at 1, which leaves 0 free to mean "no approval" in
         * Live.requestId.
         */
        private val sequence = AtomicLong(0L)
        private val liveMutable = MutableStateFlow(Live())
        val live: StateFlow<Live> = liveMutable.asStateFlow()
        /**
         * The one outstanding system dialog, or null; every write goes through postApproval, which
         * resets approvalLaunched together with it.
         */
        @Volatile
        private var approval: Approval? = null
        @Volatile
        private var approvalLaunched = false

        /**
         * Hands out the approval only once: if the id matches and the approval is unclaimed, it is
         * marked claimed, and a second call with the same id returns null. It is synchronized with
         * postApproval, so a replacement cannot slip between the check and the mark.
         */
        @Synchronized
        fun uiApproval(id: Long): Approval? {
            val current = approval
            if (current == null || current.id != id || approvalLaunched) return null
            approvalLaunched = true
            return current
        }

        /**
         * Unlike uiApproval, this ignores the claimed flag, so the same approval can be returned
         * again. It still needs a matching non-zero id.
         */
        @Synchronized
        fun retryUiApproval(id: Long): Approval? {
            val current = approval
            if (current == null || current.id != id || current.id == 0L) return null
            approvalLaunched = true
            return current
        }

        @Synchronized
        private fun postApproval(value: Approval?) {
            approval = value
            approvalLaunched = false
        }

        /**
         * Android expects startForeground soon after startForegroundService, and ACTION_START
         * meets this by calling promote first.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, F22OrganizeService::class.java).setAction(ACTION_START)
            )
        }

        /**
         * Uses plain startService because the pause branch never calls promote.
         */
        fun pause(context: Context) {
            context.startService(
                Intent(context, F22OrganizeService::class.java).setAction(ACTION_PAUSE)
            )
        }

        fun end(context: Context) {
            context.startService(
                Intent(context, F22OrganizeService::class.java).setAction(ACTION_END)
            )
        }

        /**
         * Returns the system dialog result through the service, which performs
         * the reconciliation of the pending task.
         */
        fun finishApproval(context: Context, kind: Kind, requestId: Long, approved: Boolean) {
            // Started in the foreground because the ACTION_RESULT branch always promotes before it
            // validates the extras.
            ContextCompat.startForegroundService(
                context,
                Intent(context, F22OrganizeService::class.java)
                    .setAction(ACTION_RESULT)
                    .putExtra(EXTRA_KIND, kind.name)
                    .putExtra(EXTRA_ID, requestId)
                    .putExtra(EXTRA_APPROVED, approved)
            )
        }

        /**
         * Reads the last published mode, not the worker job.
         */
        fun isActive(): Boolean = liveMutable.value.mode in setOf(
            Mode.RUNNING, Mode.PAUSING, Mode.WAITING_APPROVAL, Mode.STOPPING
        )
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others, and onDestroy cancels the
     * whole scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var notifications: NotificationManager
    private lateinit var comp: F22CompressionExecution
    private lateinit var del: F22DeleteExecution
    /**
     * ACTION_START checks whether this job is active so it does not launch a second loop.
     */
    private var worker: Job? = null
    /**
     * These flags are written by commands on the main thread and read on IO threads by runLoop and
     * by the shouldPause callback.
     */
    @Volatile
    private var pauseRequested = false
    @Volatile
    private var endRequested = false

    /**
     * The channel and executors are created here, so every lateinit field is set before
     * onStartCommand runs.
     */
    override fun onCreate() {
        super.onCreate()
        notifications = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "腾空间整理进度", NotificationManager.IMPORTANCE_LOW)
        )
        comp = F22CompressionExecution(this)
        del = F22DeleteExecution(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent or action is treated as ACTION_START.
        when (intent?.action ?: ACTION_START) {
            ACTION_PAUSE -> {
                // The loop honours this at its next check, or inside prepareNext through
                // shouldPause. PAUSING is published only if a run is in progress.
                pauseRequested = true
                if (liveMutable.value.mode == Mode.RUNNING) {
                    // Launched on the IO scope, so the state loads inside emit run off the main
                    // thread.
                    scope.launch { emit(Mode.PAUSING, "正在完成当前照片后暂停") }
                }
            }
            ACTION_START -> {
                // Promotes before branching, so the foreground requirement is met even when
                // nothing new is launched.
                promote()
                // No new loop starts while one is running, while a dialog is outstanding, or once
                // end has been requested. While waiting, the approval prompt is published again
                // instead.
                if (worker?.isActive == true || isWaiting() || endRequested) {
                    if (isWaiting()) {
                        emit(Mode.WAITING_APPROVAL, "等待 Android 系统确认，请打开腾空间")
                    }
                } else {
                    // Clears an earlier pause so the resumed loop does not stop at its first
                    // check.
                    pauseRequested = false
                    worker = scope.launch {
                        emit(Mode.RUNNING, "正在整理照片")
                        runLoop(startId)
                    }
                }
            }
            ACTION_RESULT -> {
                promote()
                // An unknown or missing name makes valueOf throw, and runCatching turns that into
                // null, which is rejected below.
                val kind = runCatching {
                    Kind.valueOf(intent?.getStringExtra(EXTRA_KIND).orEmpty())
                }.getOrNull()
                // Defaults to -1 when absent; because ids start at 1, this can never match a
                // stored approval.
                val requestId = intent?.getLongExtra(EXTRA_ID, -1L) ?: -1L
                val current = approval
                // A stale result, or one that arrives after the approval was cleared, is reported
                // as an error and nothing is passed to the executors.
                if (kind == null || current == null || current.id != requestId || current.kind != kind) {
                    emit(
                        Mode.ERROR,
                        "系统确认结果已失效，照片未自动删除"
                    )
                    if (worker?.isActive != true) {
                        stopForeground(STOP_FOREGROUND_DETACH)
                        stopSelf(startId)
                    }
                    return START_NOT_STICKY
                }
                // Cleared before reconciling, so isWaiting no longer holds back a later
                // ACTION_START or ACTION_END.
                postApproval(null)
                val approved = intent?.getBooleanExtra(EXTRA_APPROVED, false) == true
                // canManageMedia exists only from Android 12 (S), and its value is used only in
                // the log line below.
                val manage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    runCatching { MediaStore.canManageMedia(this) }.getOrDefault(false)
                } else {
                    false
                }
                Log.i(TAG, "system_result kind=${kind.name} approved=$approved manageMedia=$manage requestId=$requestId")
                worker = scope.launch {
                    try {
                        // Only two things are kept from each executor's returned state: whether
                        // its phase is PAUSED, and its message. Both kinds are then handled alike.
                        val (paused, message) = if (kind == Kind.COMPRESS) {
                            comp.finishSystemDialog(approved).let {
                                (it.phase == F22CompressionExecution.Phase.PAUSED) to it.message
                            }
                        } else {
                            del.finishSystemDialog(approved).let {
                                (it.phase == F22DeleteExecution.Phase.PAUSED) to it.message
                            }
                        }
                        Log.i(TAG, "reconcile kind=${kind.name} paused=$paused approved=$approved result=$message")
                        // An end requested while the dialog was open takes priority over resuming,
                        // whatever the user chose.
                        if (endRequested) {
                            finishTask(startId)
                            return@launch
                        }
                        // Only an approved dialog whose reconciliation did not pause restarts the
                        // loop. A decline or a paused result ends in PAUSED, and the user resumes
                        // later with ACTION_START.
                        if (approved && !paused) {
                            pauseRequested = false
                            emit(Mode.RUNNING, message)
                            // Reassigning worker to the new loop lets later ACTION_START checks
                            // see it.
                            worker = scope.launch { runLoop(startId) }
                        } else {
                            emit(Mode.PAUSED, message)
                            stopForeground(STOP_FOREGROUND_DETACH)
                            // stopSelf(startId) stops the service only if no newer command has
                            // arrived since this one.
                            stopSelf(startId)
                        }
                    } catch (error: Exception) {
                        if (error is CancellationException) throw error
                        emit(Mode.ERROR, "系统确认后核验异常：${error.message ?: "未知原因"}")
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf(startId)
                    }
                }
            }
            ACTION_END -> {
                // Setting pauseRequested as well makes prepareNext's shouldPause stop early, so
                // the loop reaches its end check sooner.
                endRequested = true
                pauseRequested = true
                // With a dialog open, ending waits for the result; the ACTION_RESULT branch then
                // calls finishTask because endRequested is set.
                if (isWaiting()) {
                    emit(Mode.WAITING_APPROVAL, "请完成当前系统确认，随后安全结束")
                } else if (worker?.isActive == true) {
                    emit(Mode.STOPPING, "正在完成当前照片后结束")
                } else {
                    promote()
                    worker = scope.launch { finishTask(startId) }
                }
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Reads the companion field, so an approval from an earlier instance in the same process also
     * counts.
     */
    private fun isWaiting(): Boolean = approval != null

    /**
     * Each pass handles one step. Compression goes first while its stored state exists and is not
     * COMPLETE, then deletion, and COMPLETE is published once both are done or absent. Every exit
     * either stops the service, hands off to finishTask, or returns after publishing an approval
     * or error.
     */
    private suspend fun runLoop(startId: Int) {
        var processed = 0
        try {
            while (true) {
                // Checked at the top of every pass, and end wins when both flags are set.
                if (pauseRequested || endRequested) {
                    if (endRequested) {
                        finishTask(startId)
                        return
                    }
                    emit(Mode.PAUSED, "已暂停，可随时继续")
                    stopForeground(STOP_FOREGROUND_DETACH)
                    stopSelf(startId)
                    return
                }

                // State is reloaded every pass, so the loop always acts on what the executors last
                // stored.
                var compression = comp.load()
                if (compression != null && compression.phase != F22CompressionExecution.Phase.COMPLETE) {
                    // A stored WAITING_SYSTEM phase is resolved before any new step. continue
                    // reruns the flag checks and skips the processed count and yield.
                    if (compression.phase == F22CompressionExecution.Phase.WAITING_SYSTEM) {
                        comp.reconcileAfterReopen()
                        continue
                    }
                    // progress publishes interim states labelled STOPPING or PAUSING when a
                    // request is pending. shouldPause lets the executor stop in the middle of a
                    // step.
                    val (next, pending) = comp.prepareNext(
                        onProgress = {
                            emit(
                                if (endRequested) Mode.STOPPING else if (pauseRequested) Mode.PAUSING else Mode.RUNNING,
                                it.message,
                                it
                            )
                        },
                        shouldPause = { pauseRequested || endRequested }
                    )
                    // A non-null PendingIntent means a system dialog is needed. For example, if
                    // sequence was 3, this approval gets id 4, and only a result carrying 4 is
                    // accepted.
                    if (pending != null) {
                        val id = sequence.incrementAndGet()
                        postApproval(Approval(id, Kind.COMPRESS, pending))
                        compression = next
                        emit(Mode.WAITING_APPROVAL, "待确认替换 ${compression.awaiting.size} 张，请打开腾空间", compression, id)
                        return
                    }
                    // A PAUSED result after end counts as a normal stop. Without end, PAUSED is
                    // published as ERROR, using the executor's message or a fallback.
                    if (endRequested && next.phase == F22CompressionExecution.Phase.PAUSED) {
                        finishTask(startId)
                        return
                    }
                    if (next.phase == F22CompressionExecution.Phase.PAUSED) {
                        emit(Mode.ERROR, next.message.ifBlank { "有照片无法核验，请检查任务" }, next)
                        return
                    }
                    // A COMPLETE phase is still reported as RUNNING, because the next pass moves
                    // on to deletion.
                    compression = next
                    emit(
                        Mode.RUNNING,
                        if (compression.phase == F22CompressionExecution.Phase.COMPLETE) "压缩部分已完成，继续处理删除项" else compression.message,
                        compression
                    )
                } else {
                    val deletion = del.load()
                    if (deletion != null && deletion.phase != F22DeleteExecution.Phase.COMPLETE) {
                        if (deletion.phase == F22DeleteExecution.Phase.WAITING_SYSTEM) {
                            del.reconcileAfterReopen()
                            continue
                        }
                        // Deletion takes no pause callback, so a pause is seen only at the next
                        // top-of-loop check.
                        val (next, pending) = del.prepareNext()
                        if (pending != null) {
                            val id = sequence.incrementAndGet()
                            postApproval(Approval(id, Kind.DELETE, pending))
                            // No state is passed, so emit reloads both states itself.
                            emit(Mode.WAITING_APPROVAL, "待确认删除 ${next.awaiting.size} 张，请打开腾空间", requestId = id)
                            return
                        }
                        if (endRequested && next.phase == F22DeleteExecution.Phase.PAUSED) {
                            finishTask(startId)
                            return
                        }
                        if (next.phase == F22DeleteExecution.Phase.PAUSED) {
                            emit(Mode.ERROR, next.message.ifBlank { "部分照片需要检查" })
                            return
                        }
                        emit(Mode.RUNNING, next.message)
                    } else {
                        // Reached when both states are absent or COMPLETE; with no task at all,
                        // this reports COMPLETE with zero totals.
                        emit(Mode.COMPLETE, "整理完成，已核验实际节省空间")
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf(startId)
                        return
                    }
                }
                // Yields after every fourth finished step (4, 8, 12…), giving cancellation and
                // other coroutines a chance to run.
                processed++
                if (processed % 4 == 0) yield()
            }
        } catch (error: Exception) {
            // Rethrown so that cancellation from onDestroy is not published as an error.
            if (error is CancellationException) throw error
            emit(Mode.ERROR, "整理异常：${error.message ?: "未知原因"}")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(startId)
        }
    }

    /**
     * Publishes the F22OrganizeFinish summary as STOPPED: completed is compressed plus deleted,
     * and requestId falls back to 0. On failure, ERROR is published instead and nothing is
     * stopped.
     */
    private suspend fun finishTask(startId: Int) {
        // End is not completion: finished results and task records are kept.
        try {
            val summary = F22OrganizeFinish(this).finishFromService()
            // Written directly instead of through emit, because the totals come from the summary
            // rather than from the executors' states.
            liveMutable.value = Live(
                mode = Mode.STOPPED,
                total = summary.total,
                examined = summary.examined,
                completed = summary.compressed + summary.deleted,
                skipped = summary.skipped,
                savedBytes = summary.savedBytes,
                message = "本次已结束，已完成的结果保留",
                revision = liveMutable.value.revision + 1L
            )
            endRequested = false
            runCatching { notifications.notify(NOTIFICATION, notification()) }
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf(startId)
        } catch (error: Exception) {
            emit(
                Mode.ERROR,
                "结束整理未完成：${error.message ?: "未知原因"}；任务记录已保留"
            )
        }
    }

    /**
     * Adds the two states together. For example, compression total 10, completed 6, skipped 1,
     * plus deletion originalTotal 5, deleted 2, gives total 15, completed 8, skipped 1 and
     * examined 9. A failed load counts as zero. The requestId default is evaluated per call, so it
     * is the current approval id, or 0 when there is none.
     */
    private fun emit(
        mode: Mode,
        message: String,
        compression: F22CompressionExecution.State? = null,
        requestId: Long = approval?.id ?: 0L
    ) {
        // A state passed in is used as given, which avoids a reload and reflects the step just
        // reported.
        val compressionState = compression ?: runCatching { comp.load() }.getOrNull()
        val deletionState = runCatching { del.load() }.getOrNull()
        val total = (compressionState?.total ?: 0) + (deletionState?.originalTotal ?: 0)
        val completed = (compressionState?.completed ?: 0) + (deletionState?.deleted ?: 0)
        val skipped = (compressionState?.skipped ?: 0) + (deletionState?.skipped ?: 0)
        val saved = (compressionState?.savedBytes ?: 0L) + (deletionState?.releasedBytes ?: 0L)
        liveMutable.value =
            Live(
                mode,
                total,
                completed + skipped,
                completed,
                skipped,
                saved,
                message,
                requestId,
                liveMutable.value.revision + 1
            )
        // Refreshing the notification here keeps its text, progress bar and actions in step with
        // the mode; a failure to notify is ignored.
        runCatching { notifications.notify(NOTIFICATION, notification()) }
    }

    /**
     * Picks the foreground service type by API level: media processing from VANILLA_ICE_CREAM,
     * data sync from Q, and no type before Q.
     */
    private fun promote() {
        val value = notification()
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ->
                startForeground(NOTIFICATION, value, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING)
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ->
                @Suppress("DEPRECATION")
                startForeground(NOTIFICATION, value, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            else -> startForeground(NOTIFICATION, value)
        }
    }

    /**
     * Built from the current live value, so callers update liveMutable first.
     */
    private fun notification(): Notification {
        val state = liveMutable.value
        // Request codes 0, 1 and 2 keep the open, pause and resume PendingIntents apart, and
        // FLAG_UPDATE_CURRENT refreshes an existing one with the same code.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, PhoneDashboardActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("智伴亲情相框 · 腾空间")
            .setContentText(state.message.ifBlank { "正在整理" })
            .setContentIntent(open)
            .setOnlyAlertOnce(true)
            .setOngoing(state.mode == Mode.RUNNING || state.mode == Mode.PAUSING || state.mode == Mode.STOPPING)
            .setProgress(state.total.coerceAtLeast(0), state.examined.coerceAtLeast(0), state.total <= 0)
        // Only RUNNING offers pause; PAUSED and ERROR offer resume through ACTION_START.
        if (state.mode == Mode.RUNNING) {
            val pause = PendingIntent.getService(
                this,
                1,
                Intent(this, F22OrganizeService::class.java).setAction(ACTION_PAUSE),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(android.R.drawable.ic_media_pause, "暂停", pause)
        } else if (state.mode == Mode.PAUSED || state.mode == Mode.ERROR) {
            val start = Intent(this, F22OrganizeService::class.java).setAction(ACTION_START)
            // From O onwards, the resume intent starts a foreground service, because ACTION_START
            // promotes.
            val resume = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PendingIntent.getForegroundService(
                    this,
                    2,
                    start,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            } else {
                PendingIntent.getService(
                    this,
                    2,
                    start,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            }
            builder.addAction(android.R.drawable.ic_media_play, "继续", resume)
        }
        return builder.build()
    }

    /**
     * The system calls this when the foreground type's time limit runs out. It only requests a
     * pause, so the loop stops at its next step boundary.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        pauseRequested = true
        emit(Mode.PAUSING, "系统后台运行时限已到，正在安全保存进度")
    }

    /**
     * Cancelling the scope stops every launched coroutine. Because runLoop rethrows cancellation,
     * live keeps the last emitted mode.
     */
    override fun onDestroy() {
        worker?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /**
     * The service is used only through start commands; binding returns null.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
