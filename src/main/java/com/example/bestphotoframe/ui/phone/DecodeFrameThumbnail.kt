package com.example.bestphotoframe.ui.phone

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.bestphotoframe.foundation.catalog.RemoteFrameThumbnail

private suspend fun decodeFrameThumbnail(item: RemoteFrameThumbnail): ImageBitmap? {
    // Returns null instead of throwing when the bytes are not a decodable image.
    val bitmap = BitmapFactory.decodeByteArray(item.bytes, 0, item.bytes.size)
    return bitmap?.asImageBitmap()
}
