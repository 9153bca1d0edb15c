package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.catalog.FrameCatalogCapabilities
import com.example.bestphotoframe.foundation.reset.PhoneFrameContentResetReconciler

private suspend fun detectContentReset(
    reconciler: PhoneFrameContentResetReconciler,
    savedFrameDeviceId: String,
    capabilities: FrameCatalogCapabilities
): Boolean = reconciler.reconcile(
    savedFrameDeviceId = savedFrameDeviceId,
    contentResetGeneration = capabilities.contentResetGeneration,
    capabilitiesReadable = true
)
