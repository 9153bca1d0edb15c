/*
 * Removes photos from shared media storage: on Android 11 and later it builds a system
 * delete-confirmation PendingIntent for one size-limited chunk of photos. Below Android 10 it
 * deletes rows directly through the ContentResolver and returns how many succeeded.
 */
package com.example.bestphotoframe.foundation.phone

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

class PhoneSafeCleanupManager(context: Context) {
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    fun createSystemDeleteRequest(photos: List<RecentPhoto>): PendingIntent? {
        // MediaStore.createDeleteRequest exists only from Android 11, so older versions get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null
        }
        val uris: List<Uri> = PhoneSafeCleanupPolicy
            .requestChunk(photos)
            .map(RecentPhoto::uri)
        // An empty list gives null instead of a request with nothing in it.
        return if (uris.isEmpty()) null else MediaStore.createDeleteRequest(resolver, uris)
    }

    fun deleteDirectLegacy(photos: List<RecentPhoto>): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return 0
        }
        var deleted = 0
        photos.forEach { photo ->
            if (runCatching { resolver.delete(photo.uri, null, null) }.getOrDefault(0) > 0) {
                deleted++
            }
        }
        return deleted
    }
}
