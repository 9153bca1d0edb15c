/*
 * Keeps frame documents as plain files in a hidden folder under the shared Pictures directory; the
 * factory uses it below Android 10. Reads return null when the file is absent or unreadable, and
 * writes go through AtomicFile so readers see either the old contents or the complete new ones.
 */
package com.example.bestphotoframe.foundation.storage

import android.os.Environment
import android.util.AtomicFile

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import kotlin.io.readText
import kotlin.text.Charsets

internal class LegacyFrameStorageDocumentStore : FrameStorageDocumentStore {
    private val rootDirectory = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
        "BestPhotoFrame/.frame"
    )

    override fun readText(fileName: String): String? {
        val file = File(rootDirectory, fileName)
        if (!file.isFile) return null
        return runCatching { file.readText(Charsets.UTF_8) }.getOrNull()
    }

    @Throws(IOException::class)
    override fun writeBytes(fileName: String, bytes: ByteArray) {
        // Throws IllegalStateException, not IOException, when the folder cannot be created.
        check(rootDirectory.exists() || rootDirectory.mkdirs()) { "frame_storage_metadata_mkdir_failed" }
        val atomicFile = AtomicFile(File(rootDirectory, fileName))
        val stream: FileOutputStream = atomicFile.startWrite()
        try {
            stream.write(bytes)
            stream.flush()
            // Force the data to disk before the atomic rename.
            stream.fd.sync()
            atomicFile.finishWrite(stream)
        } catch (exception: Exception) {
            // Discards the partial temporary file, which leaves the previous file intact.
            atomicFile.failWrite(stream)
            throw exception
        }
    }
}
