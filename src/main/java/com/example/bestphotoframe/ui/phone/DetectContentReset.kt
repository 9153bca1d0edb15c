/*
 * Passes the saved frame device id and the catalog's content reset generation to the reconciler,
 * always asking it to clear the active session, and returns the reconciler's Boolean result
 * unchanged.
 */
package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.catalog.FrameCatalogCapabilities
import com.example.bestphotoframe.foundation.reset.PhoneFrameContentResetReconciler

internal fun detectAndReconcileFrameContentReset(
    reconciler: PhoneFrameContentResetReconciler,
    savedFrameDeviceId: String,
    capabilities: FrameCatalogCapabilities
): Boolean = reconciler.reconcile(
    frameDeviceId = savedFrameDeviceId,
    remoteGeneration = capabilities.contentResetGeneration,
    clearActiveSession = true
)
