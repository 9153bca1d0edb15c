/*
 * Sets up the phone photo library: five lazily built managers and repositories feed
 * PhonePhotoLibraryScreen inside a MaterialTheme, and frame discovery is tied to the onStart and
 * onStop pair.
 */
package com.example.bestphotoframe.ui.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.phone.BatchPhotoTransferManager
import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager

// 只负责装配依赖并承载 PhonePhotoLibraryScreen。
class PhonePhotoLibraryActivity : ComponentActivity() {
    /**
     * Each dependency is built from applicationContext on first access and then reused for this
     * activity instance.
     */
    private val lanManager by lazy { LanDiscoveryManager(applicationContext) }
    private val pairingManager by lazy { LanPairingManager(applicationContext) }
    private val transferManager by lazy { MediaTransferManager(applicationContext) }
    private val historyRepository by lazy { TransferHistoryRepository(applicationContext) }
    /**
     * Reading batchManager forces transferManager and historyRepository to be built first, and the
     * same historyRepository instance also goes to the screen.
     */
    private val batchManager by lazy { BatchPhotoTransferManager(transferManager, historyRepository) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                PhonePhotoLibraryScreen(
                    lanManager,
                    pairingManager,
                    historyRepository,
                    batchManager,
                )
            }
        }
    }

    // 页面可见期间才在局域网内搜索相框。
    override fun onStart() {
        super.onStart()
        lanManager.startDiscoveringFrames()
    }

    override fun onStop() {
        // Discovery stops before super.onStop, mirroring onStart, where it begins after
        // super.onStart.
        lanManager.stop()
        super.onStop()
    }
}
