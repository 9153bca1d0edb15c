/*
 * Holds composable lambdas that each draw one fixed text label with a RowScope receiver, matching
 * a Material3 Button content slot. Defined once at top level, they can be passed as button content
 * without building a new lambda each time.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * 相框认领页面按钮内使用的文字内容
 */
internal val claimBackButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "返回")
}

/**
 * These labels are literal Chinese strings, not string resources, so they show the same text under
 * every device locale.
 */
internal val claimConfirmButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "数字一致，确认连接")
}

internal val claimCancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "取消本次连接")
}

internal val claimDoneButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "完成，去传照片")
}

internal val claimRescanButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "重新扫码")
}

internal val claimScanButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = "扫描相框二维码")
}
