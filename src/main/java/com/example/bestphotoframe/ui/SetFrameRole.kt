/*
 * Sets the device role to FRAME through the given settings repository.
 */
package com.example.bestphotoframe.ui

import com.example.bestphotoframe.data.AppSettingsRepository
import com.example.bestphotoframe.data.DeviceRole

suspend fun setFrameRole(settings: AppSettingsRepository) {
    settings.setRole(DeviceRole.FRAME)
}
