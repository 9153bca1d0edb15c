/*
 * A push delivery contract: registerDevice takes a device id and push token, and unregisterDevice
 * takes only the device id.
 */
package com.example.bestphotoframe.foundation.provider

interface NotificationDeliveryProvider {
    val providerId: String
    suspend fun registerDevice(deviceId: String, pushToken: String)
    suspend fun unregisterDevice(deviceId: String)
}
