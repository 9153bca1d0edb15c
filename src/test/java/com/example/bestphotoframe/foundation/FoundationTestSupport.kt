package com.example.bestphotoframe.foundation

import android.content.Context
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.RoomLegacyBootstrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Robolectric keeps static state between tests, so the process-wide singletons are dropped as a
 * new process would start without them.
 */
internal fun resetFoundationProcessState() {
    val field = BestPhotoFrameDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as BestPhotoFrameDatabase?)?.close()
    field.set(null, null)
    RoomLegacyBootstrap::class.java.getDeclaredField("ensured").apply { isAccessible = true }
        .setBoolean(RoomLegacyBootstrap, false)
}

/** A new install: no process state and no database file left by an earlier test. */
internal fun freshInstall(context: Context) {
    resetFoundationProcessState()
    context.deleteDatabase("best_photo_frame.db")
}

/** Room refuses the main thread, which Robolectric tests run on; the app calls it from IO too. */
internal fun <T> io(block: () -> T): T = runBlocking(Dispatchers.IO) { block() }
