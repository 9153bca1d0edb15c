/*
 * Checks whether the frame inbox and phone transfer history in Room match their legacy
 * SharedPreferences JSON copies. Two readers turn the stored JSON arrays back into entity objects,
 * and the DAOs list the Room rows. verify then compares both sides as maps keyed by row identity,
 * so row order doesn't matter but every field does, through data-class equality. The DAO calls run
 * synchronously on the calling thread.
 */
package com.example.bestphotoframe.foundation.database

import android.content.Context

import org.json.JSONArray

class RoomShadowParityVerifier(context: Context) {
    /**
     * Application context, so the verifier keeps no reference to an Activity.
     */
    private val appContext = context.applicationContext
    private val database = BestPhotoFrameDatabase.get(appContext)

    // Compares the legacy SharedPreferences JSON stores with the Room tables, keyed by row identity.
    fun verify(): RoomShadowParityReport {
        val legacyFrameInbox = readLegacyFrameInbox()
        val roomFrameInbox = database.frameInboxDao().listAll()
        val legacyTransferHistory = readLegacyTransferHistory()
        val roomTransferHistory = database.transferHistoryDao().listAll()

        // Duplicate keys collapse to the last row in each map. Legacy entries with mediaIds a, a,
        // b give a two-entry map, so parity can hold while the counts read 3 and 2; reporting both
        // counts exposes that.
        return RoomShadowParityReport(
            legacyFrameInboxCount = legacyFrameInbox.size,
            roomFrameInboxCount = roomFrameInbox.size,
            frameInboxParity = legacyFrameInbox.associateBy(FrameInboxEntity::mediaId) ==
                roomFrameInbox.associateBy(FrameInboxEntity::mediaId),
            legacyTransferHistoryCount = legacyTransferHistory.size,
            roomTransferHistoryCount = roomTransferHistory.size,
            transferHistoryParity = legacyTransferHistory.associateBy(::historyKey) ==
                roomTransferHistory.associateBy(::historyKey),
        )
    }

    private fun readLegacyFrameInbox(): List<FrameInboxEntity> {
        val prefs = appContext.getSharedPreferences("bpf_frame_inbox", Context.MODE_PRIVATE)
        // An absent key reads as an empty array, while malformed JSON throws and aborts verify.
        val array = JSONArray(prefs.getString("items", "[]") ?: "[]")
        return buildList {
            for (index in 0 until array.length()) {
                // getJSONObject, getString and getLong throw when a required field is missing, so
                // one bad record fails the whole check.
                val item = array.getJSONObject(index)
                // A record without status gets PENDING_REVIEW, and the stored receivedAt field
                // fills receivedAtEpochMillis.
                add(
                    FrameInboxEntity(
                        mediaId = item.getString("mediaId"),
                        mediaUri = item.getString("mediaUri"),
                        displayName = item.getString("displayName"),
                        mimeType = item.getString("mimeType"),
                        sourceDeviceId = item.getString("sourceDeviceId"),
                        sizeBytes = item.getLong("sizeBytes"),
                        sha256 = item.getString("sha256"),
                        receivedAtEpochMillis = item.getLong("receivedAt"),
                        status = item.optString("status", "PENDING_REVIEW"),
                    ),
                )
            }
        }
    }

    private fun readLegacyTransferHistory(): List<TransferHistoryEntity> {
        val prefs = appContext.getSharedPreferences("bpf_phone_transfer_history", Context.MODE_PRIVATE)
        val array = JSONArray(prefs.getString("records", "[]") ?: "[]")
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                // Only frameDeviceId and sourceKey are required; an absent displayName, sizeBytes
                // or transferredAt becomes "photo", 0 or 0 before comparison.
                add(
                    TransferHistoryEntity(
                        frameDeviceId = item.getString("frameDeviceId"),
                        sourceKey = item.getString("sourceKey"),
                        displayName = item.optString("displayName", "photo"),
                        sizeBytes = item.optLong("sizeBytes", 0L),
                        transferredAtEpochMillis = item.optLong("transferredAt", 0L),
                    ),
                )
            }
        }
    }

    // Composite key of frame and source, joined with a NUL separator.
    private fun historyKey(item: TransferHistoryEntity): String =
        "${item.frameDeviceId}\u0000${item.sourceKey}"
}
