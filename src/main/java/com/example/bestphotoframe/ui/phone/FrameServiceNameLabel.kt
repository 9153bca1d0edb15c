/*
 * Shows a discovered frame's service name as plain text; the RowScope receiver means it can only
 * be called inside a row.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

@Composable
internal fun RowScope.FrameServiceNameLabel(
    frame: DiscoveredFrame
) {
    Text(frame.serviceName)
}
