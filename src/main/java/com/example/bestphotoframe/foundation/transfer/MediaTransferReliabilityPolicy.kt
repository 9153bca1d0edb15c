/*
 * Holds connect and read timeouts in milliseconds and turns transfer errors into short batch
 * codes.
 */
package com.example.bestphotoframe.foundation.transfer

import java.io.EOFException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException

object MediaTransferReliabilityPolicy {
    const val CONNECT_TIMEOUT_MS = 8_000
    const val SOCKET_TIMEOUT_MS = 60_000

    const val INTERRUPTED_BATCH_ERROR = "transfer_interrupted"

    /**
     * ConnectException is a SocketException, so it is tested first. Other errors use up to 180
     * characters of their message, or the class name when the message is null or blank.
     */
    fun batchErrorMessage(error: Throwable): String = when (error) {
        is SocketTimeoutException -> "network_timeout"
        is ConnectException -> "frame_unreachable"
        is EOFException -> "connection_interrupted"
        is SocketException -> "connection_interrupted"
        else -> error.message?.take(180)?.takeIf { it.isNotBlank() } ?: error.javaClass.simpleName.take(180)
    }
}
