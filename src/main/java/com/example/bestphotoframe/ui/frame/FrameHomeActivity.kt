/*
 * Hosts the frame's main UI and starts frame mode once storage access allows it. onCreate takes
 * the LAN, pairing and transfer managers from the shared frame runtime, creates a
 * FrameReviewManager, and passes all four to Stage2DRoot. Each onStart tries to start frame mode.
 * On API 28 and below this first requires WRITE_EXTERNAL_STORAGE, so the start is deferred to the
 * permission result callback.
 */
package com.example.bestphotoframe.ui.frame

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeRegistry
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeService
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager

internal class FrameHomeActivity : ComponentActivity() {
    /**
     * These lateinit fields are assigned in onCreate before setContent reads them.
     */
    private lateinit var lanManager: LanDiscoveryManager
    private lateinit var pairingManager: LanPairingManager
    private lateinit var transferManager: MediaTransferManager
    private lateinit var reviewManager: FrameReviewManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val frameRuntime = FrameRuntimeRegistry.get(applicationContext)
        lanManager = frameRuntime.lanManager
        pairingManager = frameRuntime.pairingManager
        transferManager = frameRuntime.transferManager
        // Unlike the other three managers, the review manager is created anew for each activity
        // instance.
        reviewManager = FrameReviewManager(applicationContext)

        setContent {
            MaterialTheme {
                Stage2DRoot(
                    lanManager = lanManager,
                    pairingManager = pairingManager,
                    transferManager = transferManager,
                    reviewManager = reviewManager
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every return to the foreground, so a denied permission is requested again the
        // next time the activity starts.
        startFrameServicesWhenAllowed()
    }

    private fun startFrameServicesWhenAllowed() {
        // API 28 及以下需先取得 legacy WRITE_EXTERNAL_STORAGE，才啟動畫框服務。
        val canStartWithoutLegacyStoragePermission =
            Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        if (!canStartWithoutLegacyStoragePermission) {
            // Returns without starting; onRequestPermissionsResult continues the start if the user
            // grants the permission.
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_FRAME_STORAGE
            )
            return
        }
        startFrameServices()
    }

    private fun startFrameServices() {
        FrameRuntimeService.startFrameMode(applicationContext)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because exactly one permission is requested. An empty
        // array, as when the request is interrupted, or a denial leaves frame mode unstarted.
        if (
            requestCode == REQUEST_FRAME_STORAGE &&
            grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startFrameServices()
        }
    }

    companion object {
        /**
         * Matches the permission request to its result callback.
         */
        private const val REQUEST_FRAME_STORAGE = 3101
    }
}
