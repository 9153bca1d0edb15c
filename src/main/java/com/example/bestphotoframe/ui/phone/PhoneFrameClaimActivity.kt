package com.example.bestphotoframe.ui.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.example.bestphotoframe.foundation.pairing.LanPairingManager

class PhoneFrameClaimActivity : ComponentActivity() {
    /**
     * Lazy so the manager is built after the activity has an application context, and it never
     * receives the activity itself.
     */
    private val pairingManager by lazy { LanPairingManager(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                LocalPhonePairingScreen(
                    pairingManager = pairingManager,
                    onClose = { finish() },
                )
            }
        }
    }
}
