package com.example.bestphotoframe.foundation.runtime

import android.content.Context
import com.example.bestphotoframe.foundation.catalog.FrameCatalogServer
import com.example.bestphotoframe.foundation.lan.LanDiscoveryContract
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager

/**
 * The frame's LAN runtime, one per application: the managers the frame screens share, and the
 * servers and NSD advertisement that FrameRuntimeService keeps running.
 */
class FrameRuntimeRegistry private constructor(private val appContext: Context) {
    val lanManager = LanDiscoveryManager(appContext)
    val pairingManager = LanPairingManager(appContext)
    val transferManager = MediaTransferManager(appContext)
    private val catalogServer = FrameCatalogServer(appContext)
    private var paused = false
    // Set by the service's start, so a content reset resumes only a runtime that was running.
    private var started = false
    private var pairingPort = LanDiscoveryContract.PAIRING_PORT
    private var mediaPort = LanDiscoveryContract.MEDIA_TRANSFER_PORT
    private var catalogPort = LanDiscoveryContract.FRAME_CATALOG_PORT

    /**
     * Starts only the servers that are not healthy, so a repeated start keeps a pairing session in
     * progress, then advertises the ports they are bound to.
     */
    @Synchronized
    fun ensureRunning() {
        started = true
        if (paused) return
        if (!pairingManager.isFrameServerHealthy()) pairingPort = pairingManager.startFrameServer()
        if (!transferManager.isFrameReceiverHealthy()) mediaPort = transferManager.startFrameReceiver()
        if (!catalogServer.isHealthy()) catalogPort = catalogServer.start()
        lanManager.startAdvertisingFrame(pairingPort, mediaPort, catalogPort)
    }

    /** No media arrives and no catalog request is answered while content is being cleared. */
    @Synchronized
    fun pauseForContentReset() {
        paused = true
        transferManager.stopFrameReceiver()
        catalogServer.stop()
    }

    @Synchronized
    fun resumeAfterContentReset() {
        paused = false
        if (started) ensureRunning()
    }

    @Synchronized
    fun stop() {
        started = false
        lanManager.stop()
        catalogServer.stop()
        transferManager.stopFrameReceiver()
        pairingManager.stop()
    }

    companion object {
        private var instance: FrameRuntimeRegistry? = null

        @Synchronized
        fun get(context: Context): FrameRuntimeRegistry {
            val appContext = context.applicationContext
            return instance?.takeIf { it.appContext === appContext }
                ?: FrameRuntimeRegistry(appContext).also { instance = it }
        }
    }
}
