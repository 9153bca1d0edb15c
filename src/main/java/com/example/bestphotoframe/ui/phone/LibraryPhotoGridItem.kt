package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal class LibraryPhotoGridItem(
   private val items: List<Any?>
, private val selectedKeys: Set<Any?>, private val frameKeys: Set<Any?>, private val slimmedKeys: Set<Any?>, private val showSize: Boolean, private val showStatus: Boolean) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
   override fun invoke(scope: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
      sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
      var dirty = changed
      // When the caller leaves bits 1-2 unset, compare the scope: 4 means changed, 2 means
      // unchanged.
      if ((changed and 6) == 0) {
         dirty = (if (composer.changed(scope)) 4 else 2) or changed
      }
      // Same for the index in bits 4-5: 32 means changed, 16 means unchanged.
      if ((changed and 0x30) == 0) {
         dirty = dirty or (if (composer.changed(index)) 32 else 16)
      }
      // Skip the cell when neither the scope nor the index changed
      if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
         if (isTraceInProgress()) {
            traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
         }
         // Throws ClassCastException if the item at this index is not a RecentPhoto.
         val photo = items[index] as RecentPhoto
         composer.startReplaceGroup(-111369693)
         sourceInformation(composer, "CN(photo)*1988@75839L477:PhonePhotoLibraryActivity.kt#yyp74i")
         // All membership checks use sourceKey; the third argument is true whenever any key is
         // selected.
         LibraryPhotoCell(photo, selectedKeys.contains(photo.sourceKey), !selectedKeys.isEmpty(), frameKeys.contains(photo.sourceKey), slimmedKeys.contains(photo.sourceKey), showSize, showStatus, composer, 0)
         composer.endReplaceGroup()
         if (isTraceInProgress()) {
            traceEventEnd()
            return
         }
         return
      } else {
         composer.skipToGroupEnd()
         return
      }
   }
}
