/*
 * Keeps phone-to-frame transfer records in the Room database and exposes them through a StateFlow.
 * The flow's list is replaced with a fresh database read after each write or delete. Queries such
 * as hasTransferred and transferredKeysForFrame read only that in-memory list, so they see a
 * change once the reload has run. Every public method is synchronized and blocks its caller while
 * the database works on the IO dispatcher. Each reload also rewrites a capped JSON copy into
 * shared preferences.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.RoomLegacyBootstrap
import com.example.bestphotoframe.foundation.database.TransferHistoryEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class TransferHistoryRepository(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The bootstrap step runs before the database handle is fetched, once per repository instance.
     */
    private val database: BestPhotoFrameDatabase = run {
        RoomLegacyBootstrap.ensure(appContext)
        BestPhotoFrameDatabase.get(appContext)
    }
    /**
     * This must stay below database, because property initializers run in order and load() reads
     * database during construction. The initial load does not write the preferences copy.
     */
    private val _records = MutableStateFlow(load())
    val records: StateFlow<List<TransferHistoryRecord>> = _records.asStateFlow()

    /**
     * Replaces the list with a full reload, then rewrites the preferences copy from its first
     * MAX_LEGACY_RECORDS entries, in the order listAll returns them.
     */
    @Synchronized
    fun refresh() {
        val loaded = load()
        _records.value = loaded
        mirrorToLegacyPreferences(loaded.take(MAX_LEGACY_RECORDS))
    }

    /**
     * Needs an exact, case-sensitive match on both values in the cached list, with no database
     * query.
     */
    @Synchronized
    fun hasTransferred(frameDeviceId: String, sourceKey: String): Boolean =
        _records.value.any { it.frameDeviceId == frameDeviceId && it.sourceKey == sourceKey }

    /**
     * Writes to the database, then reloads so records, hasTransferred and the preferences copy
     * include the new entry.
     */
    @Synchronized
    fun markTransferred(frameDeviceId: String, sourceKey: String, displayName: String, sizeBytes: Long) {
        val now = System.currentTimeMillis()
        persistOne(
            TransferHistoryRecord(
                frameDeviceId = frameDeviceId,
                sourceKey = sourceKey,
                displayName = displayName,
                sizeBytes = sizeBytes,
                transferredAtEpochMillis = now
            )
        )
        refresh()
    }

    @Synchronized
    fun clearForFrame(frameDeviceId: String): Int {
        // Surrounding whitespace is dropped before deleting, and a blank id returns 0 without
        // touching the database.
        val normalizedFrameId = frameDeviceId.trim()
        if (normalizedFrameId.isEmpty()) return 0
        val removed = runBlocking(Dispatchers.IO) {
            database.transferHistoryDao().deleteForFrame(normalizedFrameId)
        }
        // Does the same reload as refresh, inline, so that the DAO's delete count can still be
        // returned.
        val loaded = load()
        _records.value = loaded
        mirrorToLegacyPreferences(loaded.take(MAX_LEGACY_RECORDS))
        return removed
    }

    @Synchronized
    fun transferredKeysForFrame(frameDeviceId: String?): Set<String> {
        // A null frame yields an empty set, and repeated keys for the same frame collapse into one
        // entry.
        if (frameDeviceId == null) return emptySet()
        return _records.value.asSequence()
            .filter { it.frameDeviceId == frameDeviceId }
            .map { it.sourceKey }
            .toSet()
    }

    private fun load(): List<TransferHistoryRecord> {
        // Reads every row and blocks the caller until the IO dispatcher finishes.
        return runBlocking(Dispatchers.IO) {
            database.transferHistoryDao()
                .listAll()
                .map { entity ->
                    TransferHistoryRecord(
                        frameDeviceId = entity.frameDeviceId,
                        sourceKey = entity.sourceKey,
                        displayName = entity.displayName,
                        sizeBytes = entity.sizeBytes,
                        transferredAtEpochMillis = entity.transferredAtEpochMillis
                    )
                }
        }
    }

    private fun persistOne(record: TransferHistoryRecord) {
        runBlocking(Dispatchers.IO) {
            // Inserts a single row; what happens to a duplicate row is decided by the DAO.
            database.transferHistoryDao().insertAll(
                listOf(
                    TransferHistoryEntity(
                        frameDeviceId = record.frameDeviceId,
                        sourceKey = record.sourceKey,
                        displayName = record.displayName,
                        sizeBytes = record.sizeBytes,
                        transferredAtEpochMillis = record.transferredAtEpochMillis
                    )
                )
            )
        }
    }

    // Keeps a JSON copy of the history in shared preferences for the legacy storage format.
    private fun mirrorToLegacyPreferences(records: List<TransferHistoryRecord>) {
        val json = JSONArray()
        records.forEach { record ->
            json.put(
                JSONObject()
                    .put("frameDeviceId", record.frameDeviceId)
                    .put("sourceKey", record.sourceKey)
                    .put("displayName", record.displayName)
                    .put("sizeBytes", record.sizeBytes)
                    .put("transferredAt", record.transferredAtEpochMillis)
            )
        }
        // commit writes synchronously, so the copy is stored before the calling method returns.
        preferences.edit().putString(KEY_RECORDS, json.toString()).commit()
    }

    companion object {
        private const val PREFS_NAME = "bpf_phone_transfer_history"
        private const val KEY_RECORDS = "records"
        /**
         * With 620 records in the database, only the first 500 reach shared preferences.
         */
        private const val MAX_LEGACY_RECORDS = 500
    }
}
