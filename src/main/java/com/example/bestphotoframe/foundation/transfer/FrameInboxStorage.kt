/*
 * Keeps incoming photos and videos in a BestPhotoFrame/Inbox folder under shared Pictures or
 * Movies, using MediaStore rows on Android Q and later and plain files before that. A writer calls
 * createStaging, streams bytes into the returned target's output, then ends with commit, which
 * publishes the item and returns its Uri, or abort, which discards it. storedMediaExists and
 * deleteStoredMedia accept the content or file Uris that commit returns.
 * deleteAllManagedInboxContent clears the inbox and reports how many items were deleted and how
 * many failed.
 */
package com.example.bestphotoframe.foundation.transfer

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Locale

class FrameInboxStorage(
    private val context: Context
) {
    fun deleteAllManagedInboxContent(): ManagedInboxDeleteResult {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            deleteAllMediaStoreInboxContent()
        } else {
            deleteAllLegacyInboxContent()
        }
    }

    fun storedMediaExists(mediaUri: Uri): Boolean {
        return when (mediaUri.scheme) {
            "content" -> try {
                // A content Uri counts as present only if the query returns at least one row; a
                // null cursor or any thrown error reads as absent.
                context.contentResolver.query(
                    mediaUri,
                    arrayOf(MediaStore.MediaColumns._ID),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    cursor.moveToFirst()
                } ?: false
            } catch (_: Throwable) {
                false
            }
            "file" -> mediaUri.path?.let { path -> File(path).exists() } ?: false
            else -> false
        }
    }

    fun deleteStoredMedia(mediaUri: Uri): Boolean {
        return when (mediaUri.scheme) {
            "content" -> try {
                // Any row count of zero or more is success, so deleting an already removed item
                // still returns true; only a thrown error gives false.
                context.contentResolver.delete(mediaUri, null, null) >= 0
            } catch (_: Throwable) {
                false
            }
            "file" -> {
                val file = mediaUri.path?.let { path -> File(path) } ?: return false
                !file.exists() || file.delete()
            }
            else -> false
        }
    }

    private fun deleteAllLegacyInboxContent(): ManagedInboxDeleteResult {
        var deleted = 0
        var failed = 0
        listOf(Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES).forEach { type ->
            val root = File(Environment.getExternalStoragePublicDirectory(type), "BestPhotoFrame/Inbox")
            // A missing inbox folder adds nothing to either count.
            if (!root.exists()) return@forEach
            root.listFiles().orEmpty().forEach { item ->
                val existedBefore = item.exists()
                val success = runCatching { item.deleteRecursively() }.getOrDefault(false)
                // An entry that vanished before its delete counts as deleted, not failed; with
                // three entries of which one fails to delete, the result is 2 deleted and 1
                // failed.
                if (existedBefore && !success) {
                    failed += 1
                } else {
                    deleted += 1
                }
            }
        }
        return ManagedInboxDeleteResult(deleted, failed)
    }

    private fun deleteAllMediaStoreInboxContent(): ManagedInboxDeleteResult {
        var deleted = 0
        var failed = 0
        // The selection is an exact match on RELATIVE_PATH, so items in subfolders below Inbox are
        // not matched.
        listOf(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "Pictures/BestPhotoFrame/Inbox/",
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "Movies/BestPhotoFrame/Inbox/"
        ).forEach { (collection, relativePath) ->
            val cursor = runCatching {
                // If the query throws or returns null, that collection is skipped and adds nothing
                // to the counts.
                context.contentResolver.query(
                    collection,
                    arrayOf(MediaStore.MediaColumns._ID),
                    "${MediaStore.MediaColumns.RELATIVE_PATH} = ?",
                    arrayOf(relativePath),
                    null
                )
            }.getOrNull() ?: return@forEach
            cursor.use {
                val idIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                while (it.moveToNext()) {
                    val uri = ContentUris.withAppendedId(collection, it.getLong(idIndex))
                    val deletedRows = runCatching {
                        context.contentResolver.delete(uri, null, null)
                    }.getOrDefault(0)
                    // Each row is counted once, and a delete that affects no rows or throws counts
                    // as a failure.
                    if (deletedRows > 0) deleted += 1 else failed += 1
                }
            }
        }
        return ManagedInboxDeleteResult(deleted, failed)
    }

    /**
     * Handle for one write in progress: bytes go to output, and commit or abort ends it.
     */
    interface StagedTarget {
        val output: OutputStream
        @Throws(IOException::class)
        fun commit(): Uri
        fun abort()
    }

    @Throws(FileNotFoundException::class)
    fun createStaging(requestId: String, mimeType: String): StagedTarget {
        // An extension unknown to the platform map, or one that is not 1 to 8 lowercase letters or
        // digits, falls back to mp4 for video/ types and jpg otherwise; image/png gives png.
        val extension = MimeTypeMap.getSingleton()
            .getExtensionFromMimeType(mimeType)
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.matches(Regex("[a-z0-9]{1,8}")) }
            ?: if (mimeType.startsWith("video/")) "mp4" else "jpg"
        // Names join the current millisecond time with at most the first 8 characters of
        // requestId, giving bpf_<millis>_abcd1234.jpg.
        val fileName = "bpf_${System.currentTimeMillis()}_${requestId.take(8)}.$extension"
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            createMediaStoreTarget(fileName, mimeType)
        } else {
            createLegacyFileTarget(fileName, mimeType)
        }
    }

    @Throws(FileNotFoundException::class)
    private fun createMediaStoreTarget(finalName: String, mimeType: String): StagedTarget {
        val resolver = context.contentResolver
        val video = mimeType.startsWith("video/")
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val relativePath = if (video) "Movies/BestPhotoFrame/Inbox" else "Pictures/BestPhotoFrame/Inbox"
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, finalName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            // A pending row stays hidden from other apps until commit sets IS_PENDING back to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: throw IllegalStateException("media_store_insert_failed")
        val output = resolver.openOutputStream(uri, "w") ?: run {
            // The row that was just inserted is removed, so a failed open leaves no empty pending
            // entry behind.
            resolver.delete(uri, null, null)
            throw IllegalStateException("media_store_output_failed")
        }

        return object : StagedTarget {
            override val output: OutputStream = output
            @Throws(IOException::class)
            override fun commit(): Uri {
                // The stream is closed before the pending flag is cleared, so the item becomes
                // visible only after all of its bytes are written.
                output.close()
                val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
                resolver.update(uri, done, null, null)
                return uri
            }
            override fun abort() {
                // Each step is wrapped so that abort never throws, and the row is deleted even if
                // closing the stream fails.
                runCatching { output.close() }
                runCatching { resolver.delete(uri, null, null) }
            }
        }
    }

    @Throws(FileNotFoundException::class)
    private fun createLegacyFileTarget(finalName: String, mimeType: String): StagedTarget {
        val rootType = if (mimeType.startsWith("video/")) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val dir = File(Environment.getExternalStoragePublicDirectory(rootType), "BestPhotoFrame/Inbox")
        if (!dir.exists() && !dir.mkdirs()) throw IllegalStateException("legacy_inbox_mkdir_failed")
        // Partial data goes to a .part file in the .incoming subfolder, so an unfinished write
        // never shows up under its final name.
        val temp = File(File(dir, ".incoming"), "$finalName.part")
        val finalFile = File(dir, finalName)
        if (!temp.parentFile!!.exists() && !temp.parentFile!!.mkdirs()) throw IllegalStateException("legacy_incoming_mkdir_failed")
        val output = FileOutputStream(temp)
        return object : StagedTarget {
            override val output: OutputStream = output
            @Throws(IOException::class)
            override fun commit(): Uri {
                output.flush()
                output.close()
                // A failed rename throws and leaves the .part file in place; a later abort deletes
                // it.
                if (!temp.renameTo(finalFile)) throw IllegalStateException("legacy_atomic_rename_failed")
                return Uri.fromFile(finalFile)
            }
            override fun abort() {
                runCatching { output.close() }
                runCatching { temp.delete() }
            }
        }
    }
}
