/*
 * Counts how many of the given photos the ContentResolver actually removes, so callers can report
 * partial success.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import com.example.bestphotoframe.foundation.phone.RecentPhoto

/**
 * 逐张通过 ContentResolver 删除,返回实际删除成功的张数;单张删除出错按未删除计。
 */
internal suspend fun countDeletedPhotos(
    photos: List<RecentPhoto>,
    context: Context,
): Int = photos.count { photo ->
    try {
        val rows = context.contentResolver.delete(photo.uri, null, null)
        // A returned row count of 0 is counted the same as a thrown error.
        rows > 0
    } catch (_: Throwable) {
        false
    }
}
