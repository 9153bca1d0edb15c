package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.catalog.FrameCatalogCapabilities
import com.example.bestphotoframe.foundation.reset.PhoneFrameContentResetReconciler

/**
 * A null device id is passed to the reconciler as is, along with the catalog's reset generation.
 */
private suspend fun reconcileContentReset(
    reconciler: PhoneFrameContentResetReconciler,
    discoveredFrameDeviceId: String?,
    capabilities: FrameCatalogCapabilities,
): Boolean = reconciler.reconcile(
    discoveredFrameDeviceId,
    capabilities.contentResetGeneration,
    true,
)
