/*
 * Reads and writes small named frame storage documents; the factory picks a MediaStore-backed
 * store on Android 10 (Q) and later and a direct file store on older releases.
 */
package com.example.bestphotoframe.foundation.storage

import android.content.Context
import android.os.Build

import java.io.IOException

internal interface FrameStorageDocumentStore {
    fun readText(fileName: String): String?

    @Throws(IOException::class)
    fun writeBytes(fileName: String, bytes: ByteArray)

    companion object {
        fun create(context: Context): FrameStorageDocumentStore {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStoreFrameStorageDocumentStore(context.applicationContext)
            } else {
                LegacyFrameStorageDocumentStore()
            }
        }
    }
}
