/*
 * Turns a catalog thumbnail's raw bytes into a Compose image, returning null when BitmapFactory
 * cannot decode them.
 */
package com.example.bestphotoframe.ui.phone

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.bestphotoframe.foundation.catalog.RemoteFrameThumbnail

internal suspend fun decodeThumbnailImage(
    payload: RemoteFrameThumbnail,
): ImageBitmap? {
    return BitmapFactory.decodeByteArray(payload.bytes, 0, payload.bytes.size)?.asImageBitmap()
}
