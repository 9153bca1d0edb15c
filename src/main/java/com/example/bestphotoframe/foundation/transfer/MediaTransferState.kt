/*
 * Holds one immutable snapshot of a media transfer: its status, listening port, peer, byte
 * progress, message, last received item and inbox items.
 */
package com.example.bestphotoframe.foundation.transfer

data class MediaTransferState(
    val status: MediaTransferStatus = MediaTransferStatus.IDLE,
    val listeningPort: Int? = null,
    val peerDeviceId: String? = null,
    val displayName: String? = null,
    val bytesDone: Long = 0L,
    val totalBytes: Long = 0L,
    val message: String? = null,
    val lastReceivedItem: InboxMediaItem? = null,
    val inboxItems: List<InboxMediaItem> = emptyList(),
)
