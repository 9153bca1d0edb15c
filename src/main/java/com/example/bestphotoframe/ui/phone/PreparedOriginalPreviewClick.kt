/*
 * Click handler for a pending item's original image. Each call replaces detailState's value with a
 * detail holding originalUri and a title from stringResourceValue(true, originalDisplayName), and
 * it overwrites any detail already set.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPendingItem

internal class PreparedOriginalPreviewClick(
    private val item: PhotoSlimmingPendingItem,
    private val detailState: MutableState<SlimmingImageDetail?>
) : Function0<Unit> {
    override fun invoke() {
        detailState.value = SlimmingImageDetail(
            uri = item.originalUri,
            title = stringResourceValue(
                true,
                item.originalDisplayName
            )
        )
    }
}
