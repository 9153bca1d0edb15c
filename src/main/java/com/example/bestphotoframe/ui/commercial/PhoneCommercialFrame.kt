/*
 * Pairs a DiscoveredFrame with its RemoteCommercialDeviceStatus and an adFreeLifetime flag; as a
 * data class, its equality compares all three.
 */
package com.example.bestphotoframe.ui.commercial

import com.example.bestphotoframe.foundation.catalog.RemoteCommercialDeviceStatus
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

internal data class PhoneCommercialFrame(
    val frame: DiscoveredFrame,
    val remoteStatus: RemoteCommercialDeviceStatus,
    val adFreeLifetime: Boolean
)
