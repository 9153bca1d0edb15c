/*
 * Fetches a thumbnail of size 320 for one RecentPhoto's uri through MediaThumbnailCompat and hands
 * it to Compose as an ImageBitmap.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import com.example.bestphotoframe.foundation.phone.RecentPhoto

/**
 * 为整理页的照片卡片读取缩略图，并转换为 ImageBitmap。
 * 读取失败时返回 null。
 */
suspend fun loadOrganizerPhotoThumb(
    context: Context,
    photo: RecentPhoto,
): ImageBitmap? {
    // 通过媒体兼容层读取 320 尺寸的缩略图。
    val bitmap = MediaThumbnailCompat.load(context, photo.uri, 320)
    // asImageBitmap turns the platform Bitmap into Compose's ImageBitmap type so Compose can draw
    // it.
    return bitmap?.asImageBitmap()
}
