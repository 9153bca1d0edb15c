package com.example.bestphotoframe.data

/**
 * Role of this device.
 */
enum class DeviceRole {
    /**
     * Constant names are persisted as strings, so renaming one invalidates stored roles.
     */
    PHONE,
    FRAME,
}
