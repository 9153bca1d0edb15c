/*
 * Runs photo-slimming batches inside a foreground service: start sends the resume action through
 * startForegroundService, and pause sends the pause action through a plain startService.
 * onStartCommand promotes the service to foreground and reads the job phase from
 * PhotoSlimmingJobStore. It launches at most one worker coroutine on the IO dispatcher that runs
 * processOneBatch. The store is the shared state: pause requests are written there and the worker
 * rereads it while preparing. processOneBatch picks one outcome (wait for approval, pause, done,
 * error or a newly prepared batch) and saves it with a matching notification. Its finally block
 * detaches the foreground notification and stops the service.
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
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.example.bestphotoframe.ui.phone.PhonePhotoSlimmingActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * 手机照片整理前台服务。
 *
 * [start] 以前台模式启动服务，在后台协程中准备一个批次的照片；
 * [pause] 发送暂停信号，服务在当前照片完成后暂停并保存进度。
 *
 * 线程模型：
 * - [scope]（Dispatchers.IO）用于调度 [worker] 协程，生命周期与服务一致。
 * - [updateNotification] 使用 runCatching 吞掉发送通知时的异常。
 */
class PhonePhotoSlimmingService : Service() {
    private lateinit var jobs: PhotoSlimmingJobStore
    private lateinit var manager: PhonePhotoSlimmingManager
    private lateinit var notifications: NotificationManager
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; the scope is cancelled
     * only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the single batch coroutine; onStartCommand checks it so that repeated starts cannot
     * launch a second batch.
     */
    private var worker: Job? = null

    /** 服务初始化：创建通知渠道、任务存储和管理器。 */
    override fun onCreate() {
        super.onCreate()
        jobs = PhotoSlimmingJobStore(this)
        manager = PhonePhotoSlimmingManager(this)
        notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, "照片整理", NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * 处理启动/暂停请求。
     *
     * 设计要点：
     * - 通过 Intent 的 action 区分「暂停」和「启动/继续」两种请求。
     * - 暂停：写入 pause 信号后，如果 worker 已不在运行则立刻停止服务。
     *   如果 worker 仍在运行（当前批次尚未结束），让批次完成后再退出。
     * - 启动/继续：仅当任务不处于 IDLE/DONE/ERROR 且 worker 未运行时，
     *   才启动新的批次处理。防止重复点击产生多个 worker。
     * - 返回 [START_NOT_STICKY]：进程被杀后不自动重启。
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing action is handled as a resume request.
        val action = intent?.action ?: ACTION_RESUME
        if (action == ACTION_PAUSE) {
            // The pause flag lives in the store, where the running worker's continue-check reads
            // it before going on.
            jobs.requestPause()
            // 没有正在运行的 worker 时直接退出；否则让当前批次完成后再退出
            updateNotification("正在完成当前照片后暂停", null)
            // The condition `!= true` covers both a worker that was never launched (null) and one
            // that has already finished.
            if (worker?.isActive != true) {
                stopSelf(startId)
            }
            return START_NOT_STICKY
        }

        // 任务处于空闲、已完成或出错状态时不启动 worker，直接停止服务
        val snapshot = jobs.load()
        // A service started through startForegroundService must call startForeground soon after,
        // so promotion comes before any slow work, and before stopping when there is nothing to do.
        promote("正在检查照片", null)
        if (snapshot.phase == SlimmingJobPhase.IDLE ||
            snapshot.phase == SlimmingJobPhase.DONE ||
            snapshot.phase == SlimmingJobPhase.ERROR
        ) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // Repeated starts while a worker is active only refresh the notification and never launch
        // a second batch. The worker stops the service when its batch ends, even if newer start
        // commands have arrived meanwhile.
        if (worker?.isActive != true) {
            // 在 IO 调度器上启动后台 worker，处理一个批次
            worker = scope.launch { processOneBatch(startId) }
        }
        return START_NOT_STICKY
    }

    /**
     * 处理一个批次的完整流程。
     *
     * 执行流程：
     * 1. 检查是否有**已暂存的批次**（之前准备好但未确认的照片）。
     *    如果存在则进入待审批（或暂停）状态并发出通知，等待用户核验。
     * 2. 检查是否有**待审批状态但无批次记录**（异常中断导致）。
     *    调整为保护性暂停状态，提示用户不要重新整理。
     * 3. 如果已请求暂停或已处于暂停状态，直接更新通知并退出。
     * 4. 加载所有候选照片，如果为空则标记完成退出。
     * 5. 按照进度回调（每前进 3 张或检查完毕时更新一次通知与任务状态）准备一个批次。
     * 6. 准备出照片则进入审批等待阶段；一张都没有准备出则暂停。
     * 7. finally 块保证无论成功或失败都调用 stopSelf。
     */
    private fun processOneBatch(startId: Int) {
        try {
            // The snapshot is a var because later steps reload it, so that fields written by other
            // callers in the meantime are not overwritten by a stale copy.
            var snapshot = jobs.load()
            // 1. 存在已暂存的批次时不能开始新批次，需要用户先核验
            val pendingBatch = manager.pendingPreparedBatch()
            // A staged batch that has not been confirmed blocks new work; its stored prepared
            // count is shown to the user again.
            if (pendingBatch != null) {
                jobs.save(
                    snapshot.copy(
                        phase = if (snapshot.pauseRequested) SlimmingJobPhase.PAUSED else SlimmingJobPhase.WAITING_APPROVAL,
                        preparedInBatch = pendingBatch.preparedCount,
                        pauseRequested = false,
                        message = "已发现恢复的暂存照片，须先手动核验",
                    ),
                )
                updateNotification("存在 ${pendingBatch.preparedCount} 张待核验照片", null)
                return
            }
            // 2. 处于待审批状态却没有暂存批次记录，保护性暂停
            if (snapshot.phase == SlimmingJobPhase.WAITING_APPROVAL) {
                jobs.save(
                    snapshot.copy(
                        phase = SlimmingJobPhase.PAUSED,
                        preparedInBatch = 0,
                        pauseRequested = false,
                        requiresManualReview = true,
                        message = "待确认任务没有暂存记录，已保护性暂停；请勿重新整理",
                    ),
                )
                updateNotification("待确认批次记录缺失，已暂停", null)
                return
            }
            // 3. 用户已请求暂停或任务已处于暂停状态时，不在后台继续扫描
            if (snapshot.pauseRequested || snapshot.phase == SlimmingJobPhase.PAUSED) {
                // Only the phase changes here; pauseRequested stays as it was stored.
                jobs.save(snapshot.copy(phase = SlimmingJobPhase.PAUSED))
                updateNotification("照片整理已暂停", null)
                return
            }

            // 4. 加载候选照片
            val candidates = manager.loadCandidates()
            if (candidates.isEmpty()) {
                // The job is reloaded before marking it DONE so that the saved copy carries the
                // latest stored fields.
                snapshot = jobs.load()
                jobs.save(snapshot.copy(phase = SlimmingJobPhase.DONE, preparedInBatch = 0, message = ""))
                updateNotification("照片整理已完成", 100)
                return
            }

            // The progress lambda captures this counter and mutates it to throttle updates across
            // callbacks.
            var lastUpdate = 0
            // 5. 准备本批次，未请求暂停时继续；进度通过回调汇报
            val batch = manager.prepareBatch(candidates, { !jobs.load().pauseRequested }, { done, total, prepared ->
                // 节流：检查完毕或每前进 3 张才更新任务状态和通知
                if (done == total || done - lastUpdate >= 3) {
                    lastUpdate = done
                    // 已检查 done / total 张，已准备 prepared 张
                    jobs.updatePreparation(done, total, prepared)
                    updateNotification(
                        "本批已检查 $done / $total，准备 $prepared 张",
                        if (total > 0) done * 100 / total else null,
                    )
                }
            })
            // 6. 本批次结束后写入最终统计
            jobs.updatePreparation(batch.attemptedCount, minOf(candidates.size, 1000), batch.preparedCount)

            // 7. 本批次没有准备出任何照片
            if (batch.preparedCount <= 0) {
                // 仍有未完成的暂存批次时按错误处理
                if (manager.unresolvedBatchCount() > 0) {
                    // The exception falls through to the catch block, which stores ERROR with this
                    // message.
                    throw IllegalStateException("staged_batch_not_completed")
                }
                // 没有未完成的批次时保护性暂停，并告知用户原因
                jobs.save(
                    jobs.load().copy(
                        phase = SlimmingJobPhase.PAUSED,
                        preparedInBatch = 0,
                        requiresManualReview = true,
                        message = "本轮没有可替换的照片，请检查或稍后继续",
                    ),
                )
                updateNotification("本轮无可压缩照片，已暂停", null)
                return
            }
            // 8. 已准备好照片，等待用户确认替换（已请求暂停时改为暂停）
            snapshot = jobs.load()
            jobs.save(
                snapshot.copy(
                    phase = if (snapshot.pauseRequested) SlimmingJobPhase.PAUSED else SlimmingJobPhase.WAITING_APPROVAL,
                    preparedInBatch = batch.preparedCount,
                    message = "",
                ),
            )
            updateNotification("已准备 ${batch.preparedCount} 张，点击确认替换", null)
        } catch (e: Exception) {
            // Every exception from the steps above ends here as ERROR; when the exception has no
            // message, a fixed hint is stored instead.
            val snapshot = jobs.load()
            jobs.save(
                snapshot.copy(
                    phase = SlimmingJobPhase.ERROR,
                    message = e.message ?: "照片准备失败，请检查后重试",
                ),
            )
            updateNotification("照片整理暂停：需要检查", null)
        } finally {
            // 无论成功或失败都停止服务
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH)
            stopSelf()
        }
    }

    /**
     * 将服务提升为前台服务，显示前台服务通知。
     *
     * 此方法在 [onStartCommand] 启动或继续整理时调用。
     * 根据 API 级别使用不同的 `startForeground` 重载，在 Android 15（API 35）及以上
     * 使用对应的服务类型标注。
     */
    private fun promote(label: String, progress: Int?) {
        // This runs before any check in onStartCommand, as required after startForegroundService.
        val notification = buildNotification(label, progress)
        // Android 15 及以上标注为 MEDIA_PROCESSING，Android 10 起标注为 DATA_SYNC
        if (Build.VERSION.SDK_INT >= 35) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING)
        } else if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /** 更新服务运行期间的通知内容与进度。 */
    private fun updateNotification(label: String, progress: Int?) {
        // 发送通知失败时忽略异常
        runCatching { notifications.notify(NOTIFICATION_ID, buildNotification(label, progress)) }
    }

    /**
     * 构建前台通知。
     *
     * 每次整理进度更新时都覆盖更新通知，有进度时显示进度条并设为常驻。
     */
    private fun buildNotification(label: String, progress: Int?): Notification {
        // 点击通知打开照片整理页面
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, PhonePhotoSlimmingActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("智伴亲情相框 · 照片整理")
            .setContentText(label)
            .setContentIntent(open)
            // 只在首次显示时提醒，后续更新不再发声
            .setOnlyAlertOnce(true)
            .setOngoing(progress != null)
        // Progress is a determinate bar on a 0–100 scale, matching the percentages computed by the
        // batch callback.
        if (progress != null) builder.setProgress(100, progress, false)
        return builder.build()
    }

    /** 服务销毁：取消 worker 和 scope 并清理资源。 */
    override fun onDestroy() {
        // Cancelling the worker and then the scope stops further coroutine work tied to this
        // service.
        worker?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    /** 本服务不支持 bind，返回 null。 */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * The channel ID must match the channel created in onCreate, or notifications built with
         * it are not posted.
         */
        private const val CHANNEL = "bpf_f21d2_photo_slimming"
        private const val NOTIFICATION_ID = 27211
        /** 启动或恢复扫描的 Intent Action。 */
        const val ACTION_RESUME = "bpf.photo_slimming.resume"
        /** 暂停扫描的 Intent Action。 */
        const val ACTION_PAUSE = "bpf.photo_slimming.pause"

        /** 启动前台服务开始或继续照片整理流程。 */
        fun start(context: Context) = ContextCompat.startForegroundService(
            context,
            Intent(context, PhonePhotoSlimmingService::class.java).setAction(ACTION_RESUME),
        )

        /** 向服务发送暂停信号，服务在当前照片完成后暂停处理。 */
        fun pause(context: Context) {
            // Pause is sent with startService, so this path calls no startForeground of its own.
            context.startService(
                Intent(context, PhonePhotoSlimmingService::class.java).setAction(ACTION_PAUSE),
            )
        }
    }
}
