package com.example.bestphotoframe.ui.frame

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeRegistry
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeService

/**
 * Hosts the local pairing screen. Back finishes only this activity.
 */
internal class FrameClaimActivity : ComponentActivity() {
    companion object {
        const val EXTRA_EXPECTED_FAMILY_ID = "bpf_expected_family_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 維持螢幕常亮。
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val frameRuntime = FrameRuntimeRegistry.get(applicationContext)
        // Frame mode starts on every creation, including recreation. Unlike the home screen, no
        // storage permission check comes first.
        FrameRuntimeService.startFrameMode(applicationContext)

        setContent {
            MaterialTheme {
                LocalFramePairingScreen(
                    pairingManager = frameRuntime.pairingManager,
                    onBack = { finish() }
                )
            }
        }
    }
}
