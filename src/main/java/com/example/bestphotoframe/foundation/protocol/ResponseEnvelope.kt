/*
 * Wraps a typed, nullable payload with request id, protocol version and success flag; errorCode
 * defaults to NONE.
 */
package com.example.bestphotoframe.foundation.protocol

data class ResponseEnvelope<T>(
    val requestId: String,
    val protocolVersion: Int,
    val success: Boolean,
    val errorCode: ProtocolErrorCode = ProtocolErrorCode.NONE,
    val messageKey: String? = null,
    val payload: T? = null,
)
