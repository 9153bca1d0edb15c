package com.example.bestphotoframe.ui.designsystem

import androidx.compose.ui.unit.dp

/** Spacing steps shared by the prototype screens. */
object BpfSpacing {
    val xs = 4.dp
    val sm = 8.dp
    val md = 12.dp
    val lg = 16.dp
    val xl = 24.dp
}
