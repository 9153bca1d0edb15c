package com.example.bestphotoframe.foundation

import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.RoomLegacyBootstrap

/**
 * Robolectric keeps static state between tests while each test gets fresh files, so the
 * process-wide singletons are dropped as a new process would start without them.
 */
internal fun resetFoundationProcessState() {
    val field = BestPhotoFrameDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    (field.get(null) as BestPhotoFrameDatabase?)?.close()
    field.set(null, null)
    RoomLegacyBootstrap::class.java.getDeclaredField("ensured").apply { isAccessible = true }
        .setBoolean(RoomLegacyBootstrap, false)
}
