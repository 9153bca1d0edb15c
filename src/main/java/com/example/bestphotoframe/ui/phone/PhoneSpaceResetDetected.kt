package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.catalog.FrameCatalogCapabilities
import com.example.bestphotoframe.foundation.reset.PhoneFrameContentResetReconciler

internal class PhoneSpaceResetDetected(
    private val contentResetReconciler: PhoneFrameContentResetReconciler,
    private val frameDeviceId: String,
    private val capabilities: FrameCatalogCapabilities,
) {
    /**
     * Always reports the capability as known. The result is whatever reconcile returns for this
     * device's incoming generation.
     */
    suspend operator fun invoke(): Boolean =
        contentResetReconciler.reconcile(
            deviceId = frameDeviceId,
            incomingGeneration = capabilities.contentResetGeneration,
            capabilityKnown = true,
        )
}
