/*
 * Generic request wrapper pairing a payload of type T with routing metadata; familyId may be null.
 */
package com.example.bestphotoframe.foundation.protocol

data class RequestEnvelope<T>(
    val requestId: String,
    val protocolVersion: Int,
    val deviceId: String,
    val familyId: String?,
    val timestampEpochMillis: Long,
    val localeTag: String,
    val payloadType: String,
    val payload: T
)
