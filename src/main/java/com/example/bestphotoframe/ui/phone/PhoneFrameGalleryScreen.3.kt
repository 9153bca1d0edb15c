package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R

/** Filter buttons (all / hidden) on the left and the multi-select toggle on the right. */
@Composable
private fun PhoneGalleryFilterBar(
    filter: FrameGalleryFilter,
    allCount: Int,
    hiddenCount: Int,
    selectionMode: Boolean,
    onFilterChange: (FrameGalleryFilter) -> Unit,
    onToggleSelection: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The two filter buttons share an inner Row, so SpaceBetween treats them as one block at
        // the start and puts the toggle at the end.
        Row(horizontalArrangement = Arrangement.Start) {
            // The active filter is marked with a leading bullet.
            TextButton(onClick = { onFilterChange(FrameGalleryFilter.ALL) }) {
                // The count is passed as a format argument, so the string resource decides where
                // the number appears. The bullet is always prepended before it.
                Text(
                    (if (filter == FrameGalleryFilter.ALL) "\u2022 " else "") + stringResource(R.string.bpf_c5e3_filter_visible, allCount),
                    fontWeight = if (filter == FrameGalleryFilter.ALL) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
            // Tapping the filter that is already active still calls onFilterChange.
            TextButton(onClick = { onFilterChange(FrameGalleryFilter.HIDDEN) }) {
                Text(
                    (if (filter == FrameGalleryFilter.HIDDEN) "\u2022 " else "") + stringResource(R.string.bpf_c5e3_filter_hidden, hiddenCount),
                    fontWeight = if (filter == FrameGalleryFilter.HIDDEN) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
        // The same button both enters and cancels multi-select. Only its label follows
        // selectionMode.
        TextButton(onClick = onToggleSelection) {
            Text(if (selectionMode) stringResource(R.string.bpf_c5d2_cancel_multi_select) else stringResource(R.string.bpf_c5d2_multi_select))
        }
    }
}
