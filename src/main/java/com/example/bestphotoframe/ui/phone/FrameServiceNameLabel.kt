package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame

/**
 * Row content showing only the frame's service name; the RowScope receiver goes unused.
 */
private class FrameServiceNameLabel(
    private val frame: DiscoveredFrame
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(frame.serviceName)
    }
}
