/*
 * Stops LAN discovery when the disposable effect that returned this object leaves composition or
 * restarts.
 */
package com.example.bestphotoframe.ui.commercial

import androidx.compose.runtime.DisposableEffectResult

import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager

class LanDiscoveryDisposable(
    private val lanManager: LanDiscoveryManager,
) : DisposableEffectResult {
    override fun dispose() {
        lanManager.stop()
    }
}
