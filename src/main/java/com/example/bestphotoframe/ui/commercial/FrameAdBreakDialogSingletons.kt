/*
 * Supplies the ad-free string as a row-only label with its own fixed text color.
 */
package com.example.bestphotoframe.ui.commercial

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

import com.example.bestphotoframe.R

@Composable
internal fun RowScope.FrameAdBreakAdFreeLabel() {
    // Color.White overrides any theme or button content color.
    Text(text = stringResource(R.string.bpf_v1_7a_ad_free_title), color = Color.White)
}
