/*
 * Reads recent photos and videos from the device's MediaStore, summarizes them, and loads
 * thumbnails for single items. loadRecentMedia calls queryCollection once for images and once for
 * videos, and both calls append to one shared list. It then merges the results newest-first, trims
 * them to the limit, and totals their sizes and counts. Both public methods switch to the IO
 * dispatcher, so the blocking query and decode work runs off the caller's thread.
 */
package com.example.bestphotoframe.data

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.example.bestphotoframe.foundation.media.MediaThumbnailCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MediaRepository(private val context: Context) {
    /**
     * Each collection adds at most limit rows, so up to twice limit items are gathered before
     * trimming. For example, with limit 100, 100 newer photos and 100 older videos give a snapshot
     * of photos only.
     */
    suspend fun loadRecentMedia(limit: Int = 100): LocalMediaSnapshot = withContext(Dispatchers.IO) {
        val items = mutableListOf<LocalMediaItem>()
        queryCollection(
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            isVideo = false,
            maxItems = limit,
            output = items
        )
        queryCollection(
            collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            isVideo = true,
            maxItems = limit,
            output = items
        )

        // This merge sort is needed because each query is ordered only within its own collection.
        val recent = items.sortedByDescending { it.dateAddedSeconds }.take(limit)
        LocalMediaSnapshot(
            items = recent,
            totalBytes = recent.sumOf { it.sizeBytes.coerceAtLeast(0L) },
            photoCount = recent.count { !it.isVideo },
            videoCount = recent.count { it.isVideo }
        )
    }

    private fun queryCollection(
        collection: Uri,
        isVideo: Boolean,
        maxItems: Int,
        output: MutableList<LocalMediaItem>
    ) {
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED
        )
        // Descending order makes the first maxItems rows the newest in this collection.
        val sort = "${MediaStore.MediaColumns.DATE_ADDED} DESC"

        // A null cursor adds nothing to output, and use closes the cursor even when reading
        // throws.
        context.contentResolver.query(collection, projection, null, null, sort)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)

            var count = 0
            // count caps the rows taken from this collection at maxItems.
            while (cursor.moveToNext() && count < maxItems) {
                val id = cursor.getLong(idColumn)
                val contentUri = ContentUris.withAppendedId(collection, id)
                output += LocalMediaItem(
                    id = id,
                    uri = contentUri,
                    displayName = cursor.getString(nameColumn) ?: "未命名媒体",
                    mimeType = cursor.getString(mimeColumn) ?: "application/octet-stream",
                    sizeBytes = cursor.getLong(sizeColumn),
                    dateAddedSeconds = cursor.getLong(dateAddedColumn),
                    isVideo = isVideo
                )
                count++
            }
        }
    }

    suspend fun loadThumbnail(uri: Uri): ImageBitmap? = withContext(Dispatchers.IO) {
        // Both a thrown exception and a null bitmap give a null result.
        runCatching {
            MediaThumbnailCompat.load(context, uri)?.asImageBitmap()
        }.getOrNull()
    }
}
