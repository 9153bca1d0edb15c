/*
 * Runs the frame role as a foreground service. onCreate registers a low-importance notification
 * channel. Each start command puts the service into the foreground, then calls the shared
 * FrameRuntimeRegistry's ensureRunning on an IO coroutine. onDestroy cancels that scope and stops
 * the registry. startFrameMode is the entry point, and the registry restarts only unhealthy
 * servers, so repeated starts are cheap.
 */
package com.example.bestphotoframe.foundation.runtime

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service of the frame role: keeps the pairing server (42177), the media receiver
 * (42178), the catalog server (42179) and the NSD advertisement of FrameRuntimeRegistry running.
 */
class FrameRuntimeService : Service() {
    /**
     * SupervisorJob keeps the scope usable for later start commands after one ensureRunning fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL, "相框服务", NotificationManager.IMPORTANCE_LOW)
        )
    }

    /**
     * Called on every start, including repeats, so the foreground step and ensureRunning both
     * repeat.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started through startForegroundService must call startForeground soon after.
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("智伴亲情相框")
            .setContentText("相框服务运行中")
            .setOngoing(true)
            .build()
        // From Android Q on, the service declares the data-sync foreground type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION, notification)
        }
        // Sockets are bound off the main thread.
        val runtime = FrameRuntimeRegistry.get(applicationContext)
        scope.launch { runtime.ensureRunning() }
        // START_STICKY has the system recreate the service after a kill; the intent is unused, so
        // a null redelivery is harmless.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancels pending launches first, so none can restart servers after the stop below.
        scope.cancel()
        FrameRuntimeRegistry.get(applicationContext).stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "bpf_frame_runtime"
        /**
         * Must be nonzero, as startForeground rejects an id of 0.
         */
        private const val NOTIFICATION = 42177

        /**
         * Uses startForegroundService where required, which obliges the startForeground call in
         * onStartCommand.
         */
        fun startFrameMode(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, FrameRuntimeService::class.java))
        }
    }
}
