/*
 * Has the same fields as FrameCatalogRequest except sourceDeviceId: command, requestId, timestamp,
 * payloadB64 and signature bytes.
 */
package com.example.bestphotoframe.foundation.catalog

data class FrameCatalogResponse(
    val command: String,
    val requestId: String,
    val timestampEpochMillis: Long,
    val payloadB64: String,
    val signature: ByteArray
)
