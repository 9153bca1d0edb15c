/*
 * Renders one row of the completed list. It takes the element at the given index as a
 * PhotoSlimmingPendingItem and shows it with CompletedPhotoRow, whose click writes a
 * SlimmingImageDetail into the shared detailState.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPendingItem

class CompletedDialogItemContent(
    private val items: List<Any?>,
    private val detailState: MutableState<SlimmingImageDetail?>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // Any element that is not a PhotoSlimmingPendingItem makes this cast throw
        // ClassCastException.
        val currentItem = items.get(
            index
        ) as PhotoSlimmingPendingItem
        CompletedPhotoRow(
            item = currentItem,
            onClick = remember(currentItem) {
                {
                    detailState.value = SlimmingImageDetail(
                        uri = currentItem.stagedUri,
                        title = currentItem.originalDisplayName
                    )
                }
            }
        )
    }
}
