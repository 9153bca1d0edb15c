/*
 * Copies two JSON arrays kept in SharedPreferences, a frame inbox and a phone transfer history,
 * into their Room tables, then reports whether the stored rows match what was read. run parses
 * both payloads first. Then, in one transaction, it empties each table, inserts the parsed rows
 * and records one migration state per source holding the payload's SHA-256, the parsed count and
 * the table count. After the transaction it reads both tables back and builds the report from the
 * counts and keyed comparisons. The source-name constants are the keys of the migration state
 * rows.
 */
package com.example.bestphotoframe.foundation.database

import android.content.Context
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import org.json.JSONArray

internal class LegacyRoomShadowMigrator(context: Context) {

    private val appContext = context.applicationContext
    private val database = BestPhotoFrameDatabase.get(appContext)

    /**
     * Both payloads are parsed before the transaction, so a malformed payload throws before any
     * table is cleared; everything inside the transaction commits or rolls back together.
     */
    fun run(): LegacyRoomShadowMigrationReport {
        val frameInboxSource = readFrameInboxSource()
        val transferHistorySource = readTransferHistorySource()

        database.runInTransaction {
            val frameInboxDao = database.frameInboxDao()
            val transferHistoryDao = database.transferHistoryDao()
            val migrationStateDao = database.legacyMigrationStateDao()

            // Deleting and then inserting makes the table an exact copy of the source rather than
            // a merge, so running this again leaves the same contents.
            frameInboxDao.deleteAll()
            if (frameInboxSource.entities.isNotEmpty()) {
                frameInboxDao.insertAll(frameInboxSource.entities)
            }

            transferHistoryDao.deleteAll()
            if (transferHistorySource.entities.isNotEmpty()) {
                transferHistoryDao.insertAll(transferHistorySource.entities)
            }

            // One timestamp is shared, so both state rows carry the same completion time.
            val nowEpochMillis = System.currentTimeMillis()
            // roomCount is read after the insert inside the same transaction, so it counts what
            // the insert actually left in the table.
            migrationStateDao.put(
                LegacyMigrationStateEntity(
                    sourceName = SOURCE_FRAME_INBOX,
                    sourceSha256 = frameInboxSource.sha256,
                    sourceCount = frameInboxSource.entities.size,
                    roomCount = frameInboxDao.count(),
                    completedAtEpochMillis = nowEpochMillis
                )
            )
            migrationStateDao.put(
                LegacyMigrationStateEntity(
                    sourceName = SOURCE_TRANSFER_HISTORY,
                    sourceSha256 = transferHistorySource.sha256,
                    sourceCount = transferHistorySource.entities.size,
                    roomCount = transferHistoryDao.count(),
                    completedAtEpochMillis = nowEpochMillis
                )
            )
        }

        // Rows are read back after commit, so the report reflects stored data. associateBy keeps
        // the last row for a repeated key, so duplicate ids collapse in the parity maps while the
        // counts still show them. For example, three legacy items where two share a mediaId give a
        // count of 3 but a map of 2.
        val frameInboxRows = database.frameInboxDao().listAll()
        val transferHistoryRows = database.transferHistoryDao().listAll()

        // Parity compares the legacy rows and the Room rows keyed by their identity.
        return LegacyRoomShadowMigrationReport(
            legacyFrameInboxCount = frameInboxSource.entities.size,
            roomFrameInboxCount = frameInboxRows.size,
            frameInboxParity = frameInboxSource.entities.associateBy { it.mediaId } ==
                frameInboxRows.associateBy { it.mediaId },
            legacyTransferHistoryCount = transferHistorySource.entities.size,
            roomTransferHistoryCount = transferHistoryRows.size,
            transferHistoryParity = transferHistorySource.entities.associateBy { it.historyKey() } ==
                transferHistoryRows.associateBy { it.historyKey() }
        )
    }

    /**
     * A missing key falls back to an empty array and so to zero rows. getString and getLong throw
     * JSONException when a required field is absent, which aborts run; only status has a default.
     */
    private fun readFrameInboxSource(): LegacySource<FrameInboxEntity> {
        val prefs = appContext.getSharedPreferences(PREF_FRAME_INBOX, Context.MODE_PRIVATE)
        val payload = prefs.getString(KEY_FRAME_ITEMS, "[]") ?: "[]"
        val array = JSONArray(payload)
        val rows = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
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
                        status = item.optString("status", "PENDING_REVIEW")
                    )
                )
            }
        }
        // The hash covers the raw payload text, so any change to the stored JSON, even in
        // formatting or order, gives a different value.
        return LegacySource(
            sha256 = sha256(payload),
            entities = rows
        )
    }

    /**
     * Only frameDeviceId and sourceKey are required; displayName falls back to photo, and
     * sizeBytes and transferredAt fall back to 0.
     */
    private fun readTransferHistorySource(): LegacySource<TransferHistoryEntity> {
        val prefs = appContext.getSharedPreferences(PREF_TRANSFER_HISTORY, Context.MODE_PRIVATE)
        val payload = prefs.getString(KEY_HISTORY_RECORDS, "[]") ?: "[]"
        val array = JSONArray(payload)
        val rows = buildList {
            for (index in 0 until array.length()) {
                val item = array.getJSONObject(index)
                add(
                    TransferHistoryEntity(
                        frameDeviceId = item.getString("frameDeviceId"),
                        sourceKey = item.getString("sourceKey"),
                        displayName = item.optString("displayName", "photo"),
                        sizeBytes = item.optLong("sizeBytes", 0L),
                        transferredAtEpochMillis = item.optLong("transferredAt", 0L)
                    )
                )
            }
        }
        return LegacySource(
            sha256 = sha256(payload),
            entities = rows
        )
    }

    /**
     * Pairs the parsed rows with the hash of the text they came from.
     */
    private data class LegacySource<T>(
        val sha256: String,
        val entities: List<T>
    )

    /**
     * The NUL separator keeps apart pairs that would otherwise join to the same text; for example,
     * (ab, c) and (a, bc) would both read abc.
     */
    private fun TransferHistoryEntity.historyKey(): String = "${frameDeviceId}\u0000${sourceKey}"

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(StandardCharsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so the 32-byte digest yields 64 characters;
        // a negative byte such as -1 prints as ff.
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    companion object {
        private const val PREF_FRAME_INBOX = "bpf_frame_inbox"
        private const val KEY_FRAME_ITEMS = "items"
        private const val PREF_TRANSFER_HISTORY = "bpf_phone_transfer_history"
        private const val KEY_HISTORY_RECORDS = "records"
        /**
         * These names key the migration state rows and must match the copies in
         * RoomLegacyBootstrap, which looks the rows up by them.
         */
        private const val SOURCE_FRAME_INBOX = "frame_inbox_shared_preferences_v1"
        private const val SOURCE_TRANSFER_HISTORY = "phone_transfer_history_shared_preferences_v1"
    }
}
