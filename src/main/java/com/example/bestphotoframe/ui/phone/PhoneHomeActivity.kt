/*
 * Acts as a pass-through entry point: onCreate builds the LAN discovery, pairing and history
 * helpers, opens the photo library screen without animation and finishes itself. Frame discovery
 * is started in onStart and stopped in onStop, and each start that gets past the finishing check
 * bumps a scan counter.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity

import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository

import kotlinx.coroutines.flow.MutableStateFlow

class PhoneHomeActivity : ComponentActivity() {

    private lateinit var lanManager: LanDiscoveryManager
    private lateinit var pairingManager: LanPairingManager
    private lateinit var historyRepository: TransferHistoryRepository
    /**
     * Incremented once per onStart that gets past the isFinishing check.
     */
    private val mediaScanGeneration = MutableStateFlow(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lanManager = LanDiscoveryManager(applicationContext)
        pairingManager = LanPairingManager(applicationContext)
        historyRepository = TransferHistoryRepository(applicationContext)
        startActivity(Intent(this, PhonePhotoLibraryActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION))
        finish()
    }

    override fun onStart() {
        super.onStart()
        // Because onCreate already called finish(), isFinishing is true on that launch, so
        // discovery and the counter bump are skipped.
        if (isFinishing) return
        lanManager.startDiscoveringFrames()
        mediaScanGeneration.value += 1
    }

    override fun onStop() {
        // Called unconditionally, even when onStart returned early.
        lanManager.stop()
        super.onStop()
    }

    companion object {
        private const val EXTRA_TRANSFER_MODE = "bpf_transfer_mode"

        /**
         * Opens the photo library with the transfer-mode extra set to true.
         */
        fun newTransferIntent(context: Context): Intent =
            Intent(context, PhonePhotoLibraryActivity::class.java).putExtra(EXTRA_TRANSFER_MODE, true)
    }
}
