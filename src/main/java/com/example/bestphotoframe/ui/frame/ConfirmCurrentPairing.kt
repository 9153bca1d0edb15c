/*
 * Exposes the pairing manager's confirm call as a no-argument function object usable as a
 * callback.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.pairing.LanPairingManager

internal class ConfirmCurrentPairing(
    private val pairingManager: LanPairingManager
) : () -> Unit {
    override fun invoke() {
        pairingManager.confirmCurrentPairing()
    }
}
