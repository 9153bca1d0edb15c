package com.example.bestphotoframe.ui.frame

import android.content.Context

/**
 * runCatching catches every Throwable, so a cancelled coroutine also ends up as a failed Result
 * here.
 */
internal suspend fun loadSystemPhotosResult(
    context: Context
): Result<List<SystemPhoto>> = runCatching { loadSystemPhotos(context) }
