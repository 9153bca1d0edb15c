/*
 * Pairs the album media loaded through a new RecentPhotoRepository with the manager's set of
 * slimmed source keys. Both calls run synchronously on the caller's thread.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context

import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import com.example.bestphotoframe.foundation.phone.RecentPhotoRepository

internal fun loadLibrary(context: Context, manager: PhonePhotoSlimmingManager): Pair<List<RecentPhoto>, Set<String>> {
    return RecentPhotoRepository(context).loadAlbumMedia(50_000) to manager.slimmedSourceKeys()
}
