/*
 * Click handler for a pending item's staged image. Each call replaces detailState's value with a
 * detail holding stagedUri and a title from stringResourceValue(false, originalDisplayName), and
 * it overwrites any detail already set.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPendingItem

internal class PreparedStagedPreviewClick(
    private val item: PhotoSlimmingPendingItem,
    private val detailState: MutableState<SlimmingImageDetail?>
) : Function0<Unit> {
    override fun invoke() {
        detailState.value = SlimmingImageDetail(
            uri = item.stagedUri,
            title = stringResourceValue(
                false,
                item.originalDisplayName
            )
        )
    }
}
