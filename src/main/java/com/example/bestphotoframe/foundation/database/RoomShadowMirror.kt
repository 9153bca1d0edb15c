/*
 * Replaces the Room frame inbox and transfer history tables with snapshots of in-memory lists, in
 * the background. Each call maps the items to entities on the caller's thread. It then hands a
 * delete-then-insert transaction to one single-thread executor shared by every instance. Writes
 * therefore run one at a time in the order they were submitted, and the last submitted list is
 * what the table ends up holding.
 */
package com.example.bestphotoframe.foundation.database

import android.content.Context
import com.example.bestphotoframe.foundation.phone.TransferHistoryRecord
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class RoomShadowMirror(context: Context) {

    private val database = BestPhotoFrameDatabase.get(context.applicationContext)

    fun mirrorFrameInbox(items: List<InboxMediaItem>) {
        // The list is read here rather than on the worker, so the write uses the items as they
        // were at the time of the call.
        val entities = items.map { item ->
            FrameInboxEntity(
                mediaId = item.mediaId,
                mediaUri = item.mediaUri,
                displayName = item.displayName,
                mimeType = item.mimeType,
                sourceDeviceId = item.sourceDeviceId,
                sizeBytes = item.sizeBytes,
                sha256 = item.sha256,
                receivedAtEpochMillis = item.receivedAtEpochMillis,
                status = item.status
            )
        }
        executor.execute {
            // runCatching catches any exception from the transaction and discards it, so the
            // caller gets no signal; Room rolls the transaction back, leaving the table as it was.
            runCatching {
                database.runInTransaction {
                    val dao = database.frameInboxDao()
                    dao.deleteAll()
                    if (entities.isNotEmpty()) {
                        dao.insertAll(entities)
                    }
                }
            }
        }
    }

    fun mirrorTransferHistory(records: List<TransferHistoryRecord>) {
        val entities = records.map { record ->
            TransferHistoryEntity(
                frameDeviceId = record.frameDeviceId,
                sourceKey = record.sourceKey,
                displayName = record.displayName,
                sizeBytes = record.sizeBytes,
                transferredAtEpochMillis = record.transferredAtEpochMillis
            )
        }
        executor.execute {
            runCatching {
                database.runInTransaction {
                    val dao = database.transferHistoryDao()
                    dao.deleteAll()
                    if (entities.isNotEmpty()) {
                        dao.insertAll(entities)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Because the executor lives in the companion object, there is one thread for all
         * instances, which keeps writes from different instances in order.
         */
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
