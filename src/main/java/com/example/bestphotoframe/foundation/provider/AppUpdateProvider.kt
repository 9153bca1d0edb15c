/*
 * A provider named by providerId that suspends to fetch a PeerPolicy for a given app id and device
 * type.
 */
package com.example.bestphotoframe.foundation.provider

import com.example.bestphotoframe.foundation.identity.DeviceType
import com.example.bestphotoframe.foundation.protocol.PeerPolicy

interface AppUpdateProvider {
    val providerId: String
    suspend fun fetchPolicy(appId: String, deviceType: DeviceType): PeerPolicy
}
