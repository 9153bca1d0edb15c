/*
 * Holds fixed protocol and schema version constants and maps each device type to its default
 * capability set.
 */
package com.example.bestphotoframe.foundation.protocol

import com.example.bestphotoframe.foundation.identity.DeviceType

object ProtocolContract {
    const val CURRENT_PROTOCOL_VERSION = 1
    const val MIN_SUPPORTED_PROTOCOL_VERSION = 1
    const val CURRENT_DB_SCHEMA_VERSION = 1

    fun defaultCapabilities(deviceType: DeviceType): Set<String> {
        // There is no else branch, so a new DeviceType value stops this compiling until it gets
        // its own branch.
        return when (deviceType) {
            DeviceType.PHONE -> setOf("device.hello.v1", "media.scan.v1")
            DeviceType.FRAME -> setOf("device.hello.v1", "media.receive.v1")
        }
    }
}
