/*
 * Loads recent photos through a new RecentPhotoRepository on each call and returns an empty list
 * if loading throws.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import com.example.bestphotoframe.foundation.phone.RecentPhotoRepository

internal class PhoneSpaceLoadedPhotos(
    private val context: Context,
) {
    suspend operator fun invoke(): List<RecentPhoto> =
        runCatching {
            RecentPhotoRepository(context).loadRecent()
        }.getOrDefault(emptyList())
}
