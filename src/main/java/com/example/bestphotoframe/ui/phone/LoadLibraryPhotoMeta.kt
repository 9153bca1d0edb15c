package com.example.bestphotoframe.ui.phone

import android.content.Context

import com.example.bestphotoframe.foundation.phone.RecentPhoto

private suspend fun loadLibraryPhotoMeta(context: Context, photo: RecentPhoto): LibraryPhotoMeta {
   // Metadata is read by the photo's uri only; other fields are unused.
   return loadPhotoMeta(context, photo.uri)
}
