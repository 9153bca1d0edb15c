/*
 * Runs the legacy migration at most once per process, and only when the database lacks a migration
 * state row for either source.
 */
package com.example.bestphotoframe.foundation.database

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

internal object RoomLegacyBootstrap {

    /**
     * Volatile lets the unlocked first check see a true written by another thread; the second
     * check under the lock stops two threads from migrating at once.
     */
    @Volatile
    private var ensured = false
    private val lock = Any()

    fun ensure(context: Context) {
        if (ensured) return
        synchronized(lock) {
            if (ensured) return
            val appContext = context.applicationContext
            // Migrates once when either legacy source has no recorded migration state.
            runBlocking(Dispatchers.IO) {
                val migrationStateDao = BestPhotoFrameDatabase.get(appContext).legacyMigrationStateDao()
                val frameInboxState = migrationStateDao.getBySourceName(SOURCE_FRAME_INBOX)
                val transferHistoryState = migrationStateDao.getBySourceName(SOURCE_TRANSFER_HISTORY)
                if (frameInboxState == null || transferHistoryState == null) {
                    val report = LegacyRoomShadowMigrator(appContext).run()
                    // A failed check throws IllegalStateException before ensured is set, so the
                    // next call tries again.
                    check(report.passed) { "legacy_room_bootstrap_parity_failed" }
                }
            }
            ensured = true
        }
    }

    private const val SOURCE_FRAME_INBOX = "frame_inbox_shared_preferences_v1"
    private const val SOURCE_TRANSFER_HISTORY = "phone_transfer_history_shared_preferences_v1"
}
