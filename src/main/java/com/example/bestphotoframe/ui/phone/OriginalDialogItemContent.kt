/*
 * Renders one row of the original-candidates list. It takes the element at the given index as a
 * PhotoSlimmingCandidate and shows it with OriginalCandidateRow, whose click writes a
 * SlimmingImageDetail into the shared detailState.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingCandidate

class OriginalDialogItemContent(
    private val items: List<Any?>,
    private val detailState: MutableState<SlimmingImageDetail?>
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
        index: Int
    ) {
        // Any element that is not a PhotoSlimmingCandidate makes this cast throw
        // ClassCastException.
        val currentItem = items.get(
            index
        ) as PhotoSlimmingCandidate
        OriginalCandidateRow(
            item = currentItem,
            onClick = remember(currentItem) {
                {
                    detailState.value = SlimmingImageDetail(
                        uri = currentItem.uri.toString(),
                        title = currentItem.displayName
                    )
                }
            }
        )
    }
}
