/*
 * Renders one grid cell per index by casting the item to RecentPhoto and passing LibraryPhotoCell
 * its selected, frame and slimmed flags, each looked up by sourceKey, plus the shared size and
 * status switches.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal class LibraryPhotoGridItem(
   private val items: List<Any?>
, private val selectedKeys: Set<Any?>, private val frameKeys: Set<Any?>, private val slimmedKeys: Set<Any?>, private val showSize: Boolean, private val showStatus: Boolean) {
   @Composable
   operator fun invoke(scope: LazyGridItemScope, index: Int) {
         // items must hold only RecentPhoto values, because any other element makes this cast
         // throw.
         val photo = items[index] as RecentPhoto
         // The second flag is true for every cell as soon as any key is selected.
         LibraryPhotoCell(photo, selectedKeys.contains(photo.sourceKey), !selectedKeys.isEmpty(), frameKeys.contains(photo.sourceKey), slimmedKeys.contains(photo.sourceKey), showSize, showStatus)
   }
}
