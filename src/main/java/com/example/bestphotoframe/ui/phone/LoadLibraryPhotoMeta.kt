/*
 * Reads a library photo's width, height, capture time and relative folder from MediaStore through
 * its content URI. The suspend wrapper does not switch dispatcher, so the query runs on the
 * caller's thread.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal suspend fun loadLibraryPhotoMeta(context: Context, photo: RecentPhoto): LibraryPhotoMeta {
   return loadPhotoMeta(context, photo.uri)
}

// Size, capture time and folder of one MediaStore item; a failed or empty query gives empty meta.
private fun loadPhotoMeta(context: Context, uri: Uri): LibraryPhotoMeta = runCatching {
   // The order of these columns matters, because the cursor reads them by positions 0 to 3.
   val columns = arrayOf(MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.RELATIVE_PATH)
   // use closes the cursor even if a getter throws, and runCatching then turns that exception into
   // the default meta.
   context.contentResolver.query(uri, columns, null, null, null)?.use { cursor ->
      if (cursor.moveToFirst()) LibraryPhotoMeta(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getString(3)) else null
   }
}.getOrNull() ?: LibraryPhotoMeta()
