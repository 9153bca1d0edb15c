/*
 * Renders one selectable photo cell of a lazy grid, chosen by index. It reads the shared
 * MutableState selection to mark the cell and gives CleanupPhotoCell a toggle that writes back to
 * that same state object.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal class PhoneCleanupGridItemContent(
    private val items: List<RecentPhoto>,
    private val selectedKeys: MutableState<Set<String>>
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int
    ) {
        // The index must fall within items, since a direct list lookup throws otherwise.
        val photo = items[index]
        val isSelected = selectedKeys.value.contains(photo.sourceKey)
        // Toggles this photo's key in the selection set.
        val onToggle = remember(photo) {
            {
                // The lambda reads selectedKeys.value when it is invoked, not when it is
                // remembered, so it toggles against the current selection. A new set is assigned
                // instead of mutating the old one, so readers of the state recompose. For example,
                // {a, b} toggling b becomes {a}.
                val current = selectedKeys.value.toMutableSet()
                if (current.contains(photo.sourceKey)) {
                    current.remove(photo.sourceKey)
                } else {
                    current.add(photo.sourceKey)
                }
                selectedKeys.value = current
            }
        }
        CleanupPhotoCell(
            photo = photo,
            selected = isSelected,
            onToggle = onToggle)
    }

}
