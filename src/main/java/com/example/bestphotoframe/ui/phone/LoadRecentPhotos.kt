/*
 * Builds a new RecentPhotoRepository on every call and returns its loadRecent result, so it must
 * run in a coroutine.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import com.example.bestphotoframe.foundation.phone.RecentPhotoRepository

suspend fun loadRecentPhotos(context: Context): List<RecentPhoto> {
    val repository = RecentPhotoRepository(context)
    return repository.loadRecent()
}
