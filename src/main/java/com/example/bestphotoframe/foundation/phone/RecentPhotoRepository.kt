/*
 * Reads image and video rows from the Android MediaStore and turns each one into a RecentPhoto.
 * Every public loader goes through loadCollection, which queries one collection, drops rows that
 * fail its checks and gives each item a SHA-256 source key from sourceKey. loadRecent returns only
 * images, in the query's order. The transfer and album loaders merge images with videos and
 * re-sort the combined list. The resolver is the only state, so the calls can come in any order.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

class RecentPhotoRepository(context: Context) {
    /**
     * Taken from the application context, so the repository does not hold on to the caller's
     * context.
     */
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    fun loadRecent(): List<RecentPhoto> {
        return loadCollection(
            collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            kind = PhoneMediaKind.PHOTO,
        )
    }

    /**
     * Newest added comes first. Items added at the same time are ordered by the kind's ordinal,
     * higher first, and then by the larger id.
     */
    fun loadTransferMedia(): List<RecentPhoto> {
        return buildList {
            addAll(
                loadCollection(
                    collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    kind = PhoneMediaKind.PHOTO,
                ),
            )
            addAll(
                loadCollection(
                    collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    kind = PhoneMediaKind.VIDEO,
                ),
            )
        }.sortedWith(
            compareByDescending<RecentPhoto> { it.dateAddedEpochSeconds }
                .thenByDescending { it.mediaKind.ordinal }
                .thenByDescending { it.id },
        )
    }

    /**
     * Returns at most limit items, newest added first, with ties broken by the later modification
     * time. A negative limit counts as zero and gives an empty list. The sort is stable, so items
     * tied on both times keep photos ahead of videos.
     */
    fun loadAlbumMedia(limit: Int = 50_000): List<RecentPhoto> {
        val media = buildList {
            addAll(
                loadCollection(
                    collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    kind = PhoneMediaKind.PHOTO,
                ),
            )
            addAll(
                loadCollection(
                    collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    kind = PhoneMediaKind.VIDEO,
                ),
            )
        }
        return media
            .sortedWith(
                compareByDescending<RecentPhoto> { it.dateAddedEpochSeconds }
                    .thenByDescending { it.dateModifiedEpochSeconds },
            )
            .take(limit.coerceAtLeast(0))
    }

    private fun loadCollection(
        collection: Uri,
        kind: PhoneMediaKind,
    ): List<RecentPhoto> {
        val projection = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
        )
        // Each collection comes back newest added first, and loadRecent keeps this order because
        // it does not re-sort.
        val sortOrder = "${MediaStore.MediaColumns.DATE_ADDED} DESC"
        val photos = mutableListOf<RecentPhoto>()
        // Without media permission the query throws; treat that as an empty collection.
        val cursor = try {
            resolver.query(
                collection,
                projection,
                null,
                null,
                sortOrder,
            )
        } catch (_: SecurityException) {
            null
        }

        // A null cursor leaves the list empty, whether the query returned null or a
        // SecurityException was caught. use closes the cursor when reading ends.
        cursor?.use {
            val idIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
            val nameIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
            val mimeIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
            val sizeIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
            val dateAddedIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_ADDED)
            val dateModifiedIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
            // Width and height are optional, since getColumnIndex gives -1 when a column is
            // missing. A missing column, a null value or a negative number all become 0.
            val widthIndex = it.getColumnIndex(MediaStore.MediaColumns.WIDTH)
            val heightIndex = it.getColumnIndex(MediaStore.MediaColumns.HEIGHT)
            while (it.moveToNext()) {
                val id = it.getLong(idIndex)
                val uri = ContentUris.withAppendedId(collection, id)
                // A null name falls back to a generic label, and the stage-name check below then
                // runs on that label.
                val displayName = it.getString(nameIndex) ?: if (kind == PhoneMediaKind.VIDEO) "video" else "photo"
                // Photos named like F22 stage files are skipped.
                if (kind == PhoneMediaKind.PHOTO && F22StageMediaNames.matches(displayName)) continue
                val mimeType = it.getString(mimeIndex) ?: if (kind == PhoneMediaKind.VIDEO) "video/mp4" else "image/jpeg"
                val sizeBytes = it.getLong(sizeIndex)
                val dateAdded = it.getLong(dateAddedIndex)
                val dateModified = it.getLong(dateModifiedIndex)
                val requiredPrefix = if (kind == PhoneMediaKind.VIDEO) "video/" else "image/"
                // A row is dropped if its size is not positive or its MIME type belongs to the
                // other kind. For example, an image row typed application/octet-stream is skipped.
                // A null MIME type gets the fallback, which always passes.
                if (sizeBytes <= 0L || !mimeType.startsWith(requiredPrefix)) {
                    continue
                }
                photos += RecentPhoto(
                    id = id,
                    uri = uri,
                    displayName = displayName,
                    mimeType = mimeType,
                    sizeBytes = sizeBytes,
                    dateAddedEpochSeconds = dateAdded,
                    dateModifiedEpochSeconds = dateModified,
                    sourceKey = sourceKey(
                        uri = uri,
                        sizeBytes = sizeBytes,
                        dateModified = dateModified,
                    ),
                    mediaKind = kind,
                    widthPx = if (widthIndex >= 0 && !it.isNull(widthIndex)) it.getInt(widthIndex).coerceAtLeast(0) else 0,
                    heightPx = if (heightIndex >= 0 && !it.isNull(heightIndex)) it.getInt(heightIndex).coerceAtLeast(0) else 0,
                )
            }
        }
        return photos
    }

    // Hex SHA-256 of uri, size and modification time, identifying one version of a media item.
    private fun sourceKey(
        uri: Uri,
        sizeBytes: Long,
        dateModified: Long,
    ): String {
        // The key changes whenever the size or modification time changes, so an edited file counts
        // as a new source.
        val input = "BPF-PHONE-MEDIA-V1|${uri}|$sizeBytes|$dateModified"
        val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(StandardCharsets.UTF_8))
        // Each byte is masked to 0..255 and written as two lowercase hex digits, so the 32-byte
        // digest becomes 64 characters.
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
