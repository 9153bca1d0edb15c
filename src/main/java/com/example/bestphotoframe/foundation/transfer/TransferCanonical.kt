/*
 * Builds the canonical strings for offer, ready and acknowledgement messages by joining fields
 * with '|' in a fixed order. Each string starts with its TransferWire type tag and the protocol
 * version. Fields are not escaped, so a value containing '|' would shift every field after it.
 */
package com.example.bestphotoframe.foundation.transfer

object TransferCanonical {
    fun offer(
        requestId: String,
        sourceDeviceId: String,
        timestampEpochMillis: Long,
        sizeBytes: Long,
        sha256: String,
        mimeTypeB64: String,
        displayNameB64: String,
        clientNonceB64: String,
        sourceKeyB64: String? = null,
    ): String = buildList {
        add(TransferWire.TYPE_OFFER)
        add(TransferWire.VERSION.toString())
        add(requestId)
        add(sourceDeviceId)
        add(timestampEpochMillis.toString())
        add(sizeBytes.toString())
        add(sha256)
        add(mimeTypeB64)
        add(displayNameB64)
        add(clientNonceB64)
        // The source key is appended only when it is non-blank, which gives eleven fields instead
        // of ten; an empty key is dropped rather than left as a trailing empty field.
        if (!sourceKeyB64.isNullOrBlank()) add(sourceKeyB64)
    }.joinToString("|")

    /**
     * For example, ready("r1", "c", "s") yields "READY|1|r1|c|s".
     */
    fun ready(
        requestId: String,
        clientNonceB64: String,
        serverNonceB64: String,
    ): String = listOf(
        TransferWire.TYPE_READY,
        TransferWire.VERSION.toString(),
        requestId,
        clientNonceB64,
        serverNonceB64,
    ).joinToString("|")

    fun ack(
        requestId: String,
        sizeBytes: Long,
        sha256: String,
        mediaId: String,
    ): String = listOf(
        TransferWire.TYPE_ACK,
        TransferWire.VERSION.toString(),
        requestId,
        sizeBytes.toString(),
        sha256,
        mediaId,
    ).joinToString("|")
}
