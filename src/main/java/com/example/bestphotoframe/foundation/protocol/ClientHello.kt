/*
 * Immutable record of a client's app build, protocol and schema versions, device identity, locale
 * and capability strings; data-class equality compares all eleven fields.
 */
package com.example.bestphotoframe.foundation.protocol

import com.example.bestphotoframe.foundation.identity.DeviceType

data class ClientHello(
    val appId: String,
    val appVersion: String,
    val buildNumber: Long,
    val protocolVersion: Int,
    val dbSchemaVersion: Int,
    val deviceId: String,
    val deviceType: DeviceType,
    val platform: String,
    val osVersion: String,
    val localeTag: String,
    val capabilities: Set<String>
)
