/*
 * Turns taps on a lazy photo grid into photo click callbacks by testing the tap position against
 * the bounds of the grid's visible items. A hit item's String key is mapped through
 * photoIndexByKey to a position in photos. Selection and the callback are read from State at tap
 * time, so their latest values apply.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal class LibraryPhotoGridTapHandler(
    private val gridState: LazyGridState,
    private val density: Density,
    private val selectedState: State<Set<String>>,
    private val clickState: State<(RecentPhoto, Boolean) -> Unit>,
    private val photos: List<RecentPhoto>,
    private val photoIndexByKey: Map<String, Int>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures { offset ->
            val hitItem = gridState.layoutInfo.visibleItemsInfo.firstOrNull { item ->
                offset.x >= item.offset.x &&
                    offset.x < item.offset.x + item.size.width &&
                    offset.y >= item.offset.y &&
                    offset.y < item.offset.y + item.size.height
            }
            // A miss, a non-String key or a key absent from photoIndexByKey leaves index null, and
            // no callback runs.
            val key = hitItem?.key as? String
            val index = key?.let(photoIndexByKey::get)
            if (index != null) {
                // While a selection is active, a tap in the item's top-right 48dp corner counts as a checkbox hit.
                val checkboxSizePx = with(density) { 48.dp.toPx() }
                // With density 2, checkboxSizePx is 96, so for an item at x 0 and width 300, a tap
                // needs x of at least 204.
                val isCheckboxHit = selectedState.value.isNotEmpty() && hitItem != null &&
                    offset.x >= hitItem.offset.x + hitItem.size.width - checkboxSizePx &&
                    offset.y <= hitItem.offset.y + checkboxSizePx
                clickState.value(photos[index], isCheckboxHit)
            }
        }
    }
}
