/*
 * Opens the gallery screen for one frame named by an intent extra. The activity lazily creates LAN
 * discovery, a catalog client and a pairing manager, passes them with the frame details to the
 * screen, and stops the two managers in onDestroy. Callers build the launching intent with the
 * companion intent function, which writes the same keys that onCreate reads.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.pairing.LanPairingManager

class PhoneFrameGalleryActivity : ComponentActivity() {
    private val lanManager by lazy { LanDiscoveryManager(applicationContext) }
    private val catalogClient by lazy { PhoneFrameCatalogClient(applicationContext) }
    private val pairingManager by lazy { LanPairingManager(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or blank id is treated alike and ends the activity.
        val frameDeviceId = intent.getStringExtra(EXTRA_FRAME_DEVICE_ID)?.takeIf { it.isNotBlank() }
        if (frameDeviceId == null) {
            // The return skips setContent, so nothing is shown; onDestroy still runs and its stop
            // calls create the lazy managers just to stop them.
            finish()
            return
        }
        // Name and model are optional and passed to the screen as null when absent.
        val frameDisplayName = intent.getStringExtra(EXTRA_FRAME_DISPLAY_NAME)
        val frameModel = intent.getStringExtra(EXTRA_FRAME_MODEL)
        setContent {
            MaterialTheme {
                PhoneFrameGalleryScreen(
                    frameDeviceId = frameDeviceId,
                    frameDisplayName = frameDisplayName,
                    frameModel = frameModel,
                    lanManager = lanManager,
                    catalogClient = catalogClient,
                    pairingManager = pairingManager,
                    onBack = { finish() },
                )
            }
        }
    }

    override fun onDestroy() {
        // Pairing is stopped before discovery; the catalog client has no stop call here.
        pairingManager.stop()
        lanManager.stop()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_FRAME_DEVICE_ID = "frame_device_id"
        private const val EXTRA_FRAME_DISPLAY_NAME = "frame_display_name"
        private const val EXTRA_FRAME_MODEL = "frame_model"

        /**
         * The device id is non-null by type, but onCreate still rejects a blank one; null name or
         * model are stored and read back as null.
         */
        fun intent(context: Context, frameDeviceId: String, frameDisplayName: String?, frameModel: String?): Intent {
            return Intent(context, PhoneFrameGalleryActivity::class.java)
                .putExtra(EXTRA_FRAME_DEVICE_ID, frameDeviceId)
                .putExtra(EXTRA_FRAME_DISPLAY_NAME, frameDisplayName)
                .putExtra(EXTRA_FRAME_MODEL, frameModel)
        }
    }
}
