package com.example.bestphotoframe.ui.phone

import android.content.Context
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import com.example.bestphotoframe.foundation.phone.RecentPhotoRepository

/**
 * Builds a new repository on every call; nothing is cached here.
 */
private suspend fun loadRecentPhotos(context: Context): List<RecentPhoto> {
    return RecentPhotoRepository(context).loadRecent()
}
