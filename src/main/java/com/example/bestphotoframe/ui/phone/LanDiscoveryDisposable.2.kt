package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.DisposableEffectResult
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager

// Stops LAN discovery when the effect leaves the composition.
private fun lanDiscoveryDisposable(lanManager: LanDiscoveryManager): DisposableEffectResult =
    object : DisposableEffectResult {
        // Compose calls this when the effect leaves the composition or its keys change.
        override fun dispose() {
            lanManager.stop()
        }
    }
