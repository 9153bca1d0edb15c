/*
 * Turns any Throwable from the manager's delete-request creation into a null result, so callers
 * handle failure with a single null check.
 */
package com.example.bestphotoframe.ui.phone

import android.app.PendingIntent

import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPreparedBatch

internal fun createSlimDeleteRequest(
    manager: PhonePhotoSlimmingManager,
    batch: PhotoSlimmingPreparedBatch,
): PendingIntent? {
    var result: PendingIntent?
    try {
        result = manager.createDeleteRequest(batch)
    } catch (_: Throwable) {
        result = null
    }
    return result
}
