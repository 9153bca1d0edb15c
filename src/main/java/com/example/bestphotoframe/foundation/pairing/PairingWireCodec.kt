/*
 * Turns pairing handshake messages into single text lines and back, each a '|'-joined list that
 * starts with a message type and the wire version. Hello and reject messages carry text or binary
 * fields as Base64. Confirm, paired and busy lines are fixed text, so they are recognised by exact
 * equality against a freshly built line. Decoders check field count, type, version and a non-blank
 * session id with require, so malformed input throws IllegalArgumentException.
 */
package com.example.bestphotoframe.foundation.pairing

import android.util.Base64
import com.example.bestphotoframe.foundation.identity.DeviceType

object PairingWireCodec {
    const val WIRE_VERSION = 2
    private const val TYPE_HELLO = "HELLO"
    const val TYPE_CONFIRM = "CONFIRM"
    const val TYPE_REJECT = "REJECT"
    const val TYPE_PAIRED = "PAIRED"
    const val TYPE_BUSY = "BUSY"

    /**
     * Builds the eight fields decodeHello expects, in the same order.
     */
    fun encodeHello(hello: PairingHello): String {
        require(hello.sessionId.isNotBlank())
        return listOf(
            TYPE_HELLO,
            WIRE_VERSION.toString(),
            hello.sessionId,
            hello.deviceId,
            hello.deviceType.name,
            encode(hello.displayName.toByteArray(Charsets.UTF_8)),
            encode(hello.publicKeyBytes),
            encode(hello.nonce)
        ).joinToString("|")
    }

    /**
     * Besides the require checks, an unknown device type name makes DeviceType.valueOf throw, and
     * so does malformed Base64.
     */
    fun decodeHello(line: String): PairingHello {
        val parts = line.split('|')
        require(parts.size == 8)
        require(parts[0] == TYPE_HELLO)
        require(parts[1].toIntOrNull() == WIRE_VERSION)
        require(parts[2].isNotBlank())
        return PairingHello(
            sessionId = parts[2],
            deviceId = parts[3],
            deviceType = DeviceType.valueOf(parts[4]),
            displayName = decode(parts[5]).toString(Charsets.UTF_8),
            publicKeyBytes = decode(parts[6]),
            nonce = decode(parts[7])
        )
    }

    fun confirm(sessionId: String): String {
        return listOf(TYPE_CONFIRM, WIRE_VERSION.toString(), sessionId).joinToString("|")
    }

    /**
     * Matches only a line built from the same session id and the current version, e.g.
     * CONFIRM|2|abc for session abc.
     */
    fun isConfirm(line: String, expectedSessionId: String): Boolean {
        return line == confirm(expectedSessionId)
    }

    fun reject(sessionId: String, reason: String): String {
        return listOf(
            TYPE_REJECT,
            WIRE_VERSION.toString(),
            sessionId,
            encode(reason.toByteArray(Charsets.UTF_8))
        ).joinToString("|")
    }

    fun decodeReject(line: String): PairingRejectMessage {
        val parts = line.split('|')
        require(parts.size == 4)
        require(parts[0] == TYPE_REJECT)
        require(parts[1].toIntOrNull() == WIRE_VERSION)
        require(parts[2].isNotBlank())
        return PairingRejectMessage(
            sessionId = parts[2],
            reason = decode(parts[3]).toString(Charsets.UTF_8)
        )
    }

    fun paired(sessionId: String): String {
        return listOf(TYPE_PAIRED, WIRE_VERSION.toString(), sessionId).joinToString("|")
    }

    fun isPaired(line: String, expectedSessionId: String): Boolean {
        return line == paired(expectedSessionId)
    }

    /**
     * Holds only the type and version, so it names no session.
     */
    fun busy(): String {
        return listOf(TYPE_BUSY, WIRE_VERSION.toString()).joinToString("|")
    }

    // URL-safe alphabet on a single line, so encoded fields never contain the '|' separator.
    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP)

    /**
     * Uses the same flags as encode, so a round trip restores the original bytes.
     */
    private fun decode(value: String): ByteArray = Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP)
}
