package com.example.bestphotoframe.ui.phone

import android.content.Context
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import com.example.bestphotoframe.foundation.phone.RecentPhotoRepository
import kotlin.coroutines.cancellation.CancellationException

internal class PhoneSpaceLoadedPhotos(
    private val context: Context,
) {
    suspend operator fun invoke(): List<RecentPhoto> =
        runCatching {
            RecentPhotoRepository(context).loadRecent()
        }.onFailure { if (it is CancellationException) throw it }
            .getOrDefault(emptyList())
}
