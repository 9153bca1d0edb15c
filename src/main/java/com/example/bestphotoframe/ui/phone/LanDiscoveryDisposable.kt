/*
 * Wraps a LanDiscoveryManager as a Compose DisposableEffectResult, so stop() runs when the effect
 * is disposed.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.DisposableEffectResult

import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager

internal class LanDiscoveryDisposable(
    private val lanManager: LanDiscoveryManager,
) : DisposableEffectResult {
    override fun dispose() {
        lanManager.stop()
    }
}
