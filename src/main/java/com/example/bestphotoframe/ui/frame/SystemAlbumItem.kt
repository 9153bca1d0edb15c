package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

@Composable
private fun LazyItemScope.SystemAlbumItem(
    index: Int,
    items: List<SystemAlbum>,
    currentAlbumIdDelegate: MutableState<String?>,
    currentIndexDelegate: MutableIntState,
    autoPlayDelegate: MutableState<Boolean>,
    slideshowDelegate: MutableState<Boolean>
) {
    // Albums shown here need at least one photo, since first() throws on an empty list.
    val album = items[index]
    SystemAlbumRow(
        album.name,
        album.photos.size,
        album.photos.first(),
        {
            // Open the album as an auto-playing slideshow from its first photo.
            currentAlbumIdDelegate.value = album.id
            // Restart at 0 so a position kept from another album is not reused.
            currentIndexDelegate.intValue = 0
            autoPlayDelegate.value = true
            slideshowDelegate.value = true
        }
    )
}
