/*
 * Sets the device role to PHONE through the given settings repository.
 */
package com.example.bestphotoframe.ui

import com.example.bestphotoframe.data.AppSettingsRepository
import com.example.bestphotoframe.data.DeviceRole

suspend fun setPhoneRole(settings: AppSettingsRepository) {
    settings.setRole(DeviceRole.PHONE)
}
