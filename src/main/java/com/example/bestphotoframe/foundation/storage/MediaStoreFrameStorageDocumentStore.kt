package com.example.bestphotoframe.foundation.storage

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.RequiresApi

import java.io.IOException

/**
 * Android 10 (Q) and later: the documents live in the shared Documents collection, in the same
 * BestPhotoFrame/.frame folder the legacy store uses, one row per file name.
 */
@RequiresApi(Build.VERSION_CODES.Q)
internal class MediaStoreFrameStorageDocumentStore(private val context: Context) : FrameStorageDocumentStore {
    private val collection: Uri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    override fun readText(fileName: String): String? {
        // A read failure returns null, the same as a missing file.
        return runCatching {
            val uri = find(fileName) ?: return null
            context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        }.getOrNull()
    }

    @Throws(IOException::class)
    override fun writeBytes(fileName: String, bytes: ByteArray) {
        val resolver = context.contentResolver
        val uri = find(fileName) ?: resolver.insert(
            collection,
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
                put(MediaStore.MediaColumns.RELATIVE_PATH, RELATIVE_PATH)
            },
        ) ?: throw IOException("frame_storage_metadata_insert_failed")
        // "wt" truncates, so a shorter document leaves no tail of the previous one.
        val stream = resolver.openOutputStream(uri, "wt") ?: throw IOException("frame_storage_metadata_open_failed")
        stream.use {
            it.write(bytes)
            it.flush()
        }
    }

    /**
     * The newest row wins if the folder holds several with the same name.
     */
    private fun find(fileName: String): Uri? = context.contentResolver.query(
        collection,
        arrayOf(MediaStore.MediaColumns._ID),
        "${MediaStore.MediaColumns.RELATIVE_PATH} = ? AND ${MediaStore.MediaColumns.DISPLAY_NAME} = ?",
        arrayOf(RELATIVE_PATH, fileName),
        "${MediaStore.MediaColumns._ID} DESC",
    )?.use { cursor ->
        if (cursor.moveToFirst()) ContentUris.withAppendedId(collection, cursor.getLong(0)) else null
    }

    companion object {
        private val RELATIVE_PATH = "${Environment.DIRECTORY_DOCUMENTS}/BestPhotoFrame/.frame/"
    }
}
