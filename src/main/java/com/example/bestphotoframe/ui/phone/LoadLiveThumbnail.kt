package com.example.bestphotoframe.ui.phone

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat

/**
 * Loads the card thumbnail for a live item. Returns null when loading fails.
 */
private suspend fun loadLiveThumbnail(context: Context, uri: Uri): Bitmap? = runCatching {
    // Requests a 180-size thumbnail; any exception becomes null, so the card shows no image
    // instead of failing.
    MediaThumbnailCompat.load(context = context, uri = uri, targetSize = 180)
}.getOrNull()
