package com.example.bestphotoframe.ui.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier

/**
 * Hosts the cleanup review screen for photos transferred from the phone.
 */
class PhoneCleanupReviewActivity : ComponentActivity() {
    companion object {
        private const val EXTRA_FRAME_DEVICE_ID = "frame_device_id"

        /**
         * frameDeviceId may be null. The extra is then stored as null and read back as null.
         */
        fun newIntent(context: Context, frameDeviceId: String?): Intent {
            return Intent(context, PhoneCleanupReviewActivity::class.java)
                .putExtra(EXTRA_FRAME_DEVICE_ID, frameDeviceId)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the extra is absent or was null; the screen gets it as is.
        val frameDeviceId = intent.getStringExtra(EXTRA_FRAME_DEVICE_ID)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    PhoneTransferredCleanupScreen(
                        frameDeviceId = frameDeviceId,
                        onBack = { finish() },
                    )
                }
            }
        }
    }
}
