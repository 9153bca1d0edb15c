/*
 * Sends a list of photos to one frame, one after another, and publishes each item's status and the
 * batch totals as a StateFlow. start or retryFailed sets up the item list and launches runQueue on
 * an IO scope. runQueue walks the items in order and passes each PENDING one to
 * MediaTransferManager.sendPhotoAwait. It records each success in the history repository and
 * reports throttled byte progress to an optional listener. Each change replaces the whole
 * BatchTransferState, and publishCounts recomputes the totals after every item and once more at
 * the end.
 */
package com.example.bestphotoframe.foundation.phone

import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager
import com.example.bestphotoframe.foundation.transfer.MediaTransferReliabilityPolicy
import com.example.bestphotoframe.foundation.transfer.MediaTransferState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BatchPhotoTransferManager(
    private val transferManager: MediaTransferManager,
    private val historyRepository: TransferHistoryRepository,
) {
    /**
     * Set by start and cleared when runQueue finishes; retryFailed leaves it as it is, so a retry
     * after an earlier run has ended reports no item progress.
     */
    private var itemProgressListener: ((index: Int, displayName: String, transferredBytes: Long, totalBytes: Long) -> Unit)? = null

    /**
     * Written on the caller's thread and read by the IO coroutine between items, so the write must
     * be visible across threads.
     */
    @Volatile
    private var stopAfterCurrentRequested: Boolean = false

    val transferState: StateFlow<MediaTransferState> = transferManager.state

    companion object {
        /**
         * Upper limit on items per batch, applied after duplicates are removed.
         */
        const val MAX_BATCH = 100
        /**
         * 80 ms minimum gap between progress callbacks.
         */
        private const val PROGRESS_PUBLISH_INTERVAL_NANOS = 80_000_000L
        /**
         * 512 KiB of new bytes also forces a progress callback, whatever the time gap.
         */
        private const val PROGRESS_PUBLISH_BYTES = 512L * 1024L
    }

    /**
     * SupervisorJob keeps the scope usable for later batches if one launched run fails.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(BatchTransferState())
    val state: StateFlow<BatchTransferState> = _state.asStateFlow()

    fun requestStopAfterCurrent() {
        stopAfterCurrentRequested = true
    }

    fun start(
        frame: DiscoveredFrame,
        photos: List<RecentPhoto>,
        onItemProgress: ((index: Int, displayName: String, transferredBytes: Long, totalBytes: Long) -> Unit)? = null,
    ) {
        // While a batch runs, the call is ignored, including its listener.
        if (_state.value.running) return
        stopAfterCurrentRequested = false
        itemProgressListener = onItemProgress
        // Keeps the first photo for each sourceKey, then caps the list: 120 photos with 10
        // duplicates leave 110, trimmed to 100.
        val unique = photos.distinctBy { it.sourceKey }.take(MAX_BATCH)
        // An empty list returns here and leaves the earlier batch state as it is.
        if (unique.isEmpty()) return

        val items = unique.map { photo ->
            BatchItem(
                uri = photo.uri,
                displayName = photo.displayName,
                sourceKey = photo.sourceKey,
                sizeBytes = photo.sizeBytes,
            )
        }
        _state.value = BatchTransferState(
            running = true,
            items = items,
        )

        scope.launch {
            runQueue(frame)
        }
    }

    /**
     * Only FAILED items go back to PENDING; SUCCESS items stay, and runQueue skips them.
     */
    fun retryFailed(frame: DiscoveredFrame) {
        if (_state.value.running) return
        stopAfterCurrentRequested = false
        val current = _state.value
        val updated = current.items.map { item ->
            if (item.status == BatchItemStatus.FAILED) item.copy(
                status = BatchItemStatus.PENDING,
                errorMessage = null,
            ) else item
        }
        if (updated.none { it.status == BatchItemStatus.PENDING }) return
        _state.value = current.copy(running = true, items = updated)
        scope.launch {
            runQueue(frame)
        }
    }

    private suspend fun runQueue(frame: DiscoveredFrame) {
        val deviceId = frame.deviceId
        // The history record is keyed by device id, so without one every pending item fails before
        // any send.
        if (deviceId == null) {
            markAllPendingFailed("frame_device_id_missing")
            publishCounts(running = false)
            return
        }

        try {
            // Reads _state on each pass so that statuses written by updateItem are seen; the list
            // size does not change during a run.
            for (index in _state.value.items.indices) {
                val item = _state.value.items[index]
                if (item.status != BatchItemStatus.PENDING) {
                    continue
                }
                updateItem(index, BatchItemStatus.SENDING, errorMessage = null)
                try {
                    itemProgressListener?.invoke(index, item.displayName, 0L, item.sizeBytes)
                    var lastPublishedAt = 0L
                    var lastPublishedBytes = 0L
                    transferManager.sendPhotoAwait(frame, item.uri, item.sourceKey) { sent, total ->
                        val totalBytes = if (total > 0L) total else item.sizeBytes
                        val now = System.nanoTime()
                        // Throttle progress callbacks by elapsed time and bytes sent since the last one.
                        val shouldPublish = sent <= 0L ||
                            sent >= totalBytes ||
                            lastPublishedAt == 0L ||
                            now - lastPublishedAt >= PROGRESS_PUBLISH_INTERVAL_NANOS ||
                            sent - lastPublishedBytes >= PROGRESS_PUBLISH_BYTES
                        if (shouldPublish) {
                            itemProgressListener?.invoke(index, item.displayName, sent, totalBytes)
                            lastPublishedAt = now
                            lastPublishedBytes = sent
                        }
                    }.getOrThrow()
                    // Written only after a send succeeds; if this call throws, the item is marked
                    // FAILED even though the photo was sent.
                    historyRepository.markTransferred(
                        frameDeviceId = deviceId,
                        sourceKey = item.sourceKey,
                        displayName = item.displayName,
                        sizeBytes = item.sizeBytes,
                    )
                    updateItem(index, BatchItemStatus.SUCCESS, errorMessage = null)
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    updateItem(index, BatchItemStatus.FAILED, errorMessage = MediaTransferReliabilityPolicy.batchErrorMessage(e))
                } finally {
                    publishCounts(running = true)
                }
                // Checked only after an item ends, so the send in progress always finishes first.
                if (stopAfterCurrentRequested) break
            }
        } finally {
            // An item can still be SENDING here only if an exception or a cancellation left the
            // loop early.
            recoverInterruptedSendingItems()
            publishCounts(running = false)
            itemProgressListener = null
        }
    }

    private fun recoverInterruptedSendingItems() {
        val items = _state.value.items.map { item ->
            if (item.status == BatchItemStatus.SENDING) {
                item.copy(
                    status = BatchItemStatus.FAILED,
                    errorMessage = "transfer_interrupted",
                )
            } else {
                item
            }
        }
        _state.value = _state.value.copy(items = items)
    }

    private fun markAllPendingFailed(error: String) {
        val items = _state.value.items.map { item ->
            if (item.status == BatchItemStatus.PENDING) {
                item.copy(status = BatchItemStatus.FAILED, errorMessage = error)
            } else item
        }
        _state.value = _state.value.copy(items = items)
    }

    private fun updateItem(index: Int, status: BatchItemStatus, errorMessage: String?) {
        val items = _state.value.items.toMutableList()
        items[index] = items[index].copy(status = status, errorMessage = errorMessage)
        _state.value = _state.value.copy(items = items)
    }

    /**
     * completed counts finished items of both outcomes: 3 SUCCESS, 1 FAILED and 2 PENDING give
     * completed 4.
     */
    private fun publishCounts(running: Boolean) {
        val items = _state.value.items
        val succeeded = items.count { it.status == BatchItemStatus.SUCCESS }
        val failed = items.count { it.status == BatchItemStatus.FAILED }
        _state.value = _state.value.copy(
            running = running,
            completed = succeeded + failed,
            succeeded = succeeded,
            failed = failed,
        )
    }
}
