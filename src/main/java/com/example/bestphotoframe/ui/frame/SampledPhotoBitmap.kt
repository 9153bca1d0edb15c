package com.example.bestphotoframe.ui.frame

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Only the photo's URI is used; any null result from sampledPhoto is passed straight through.
 */
private suspend fun sampledPhotoBitmap(
    context: Context,
    photo: SystemPhoto,
    targetPx: Int
): ImageBitmap? = sampledPhoto(context, photo.uri, targetPx)
