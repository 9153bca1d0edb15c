package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.LazyListState

private suspend fun resetDetailsScroll(state: LazyListState) {
    // Jumps without animation to the first item at zero offset.
    state.scrollToItem(index = 0, scrollOffset = 0)
}
