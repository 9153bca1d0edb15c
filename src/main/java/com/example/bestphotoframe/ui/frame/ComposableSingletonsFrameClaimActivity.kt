package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents shared by the frame claim screen
object `ComposableSingletons$FrameClaimActivityKt` {

    /**
     * Each lambda is created once in this object and shared by every caller. Its text is fixed,
     * not read from resources.
     */
    internal val `lambda$824280567`: @Composable RowScope.() -> Unit =
        { Text("返回相框") }

    internal val `lambda$-313458424`: @Composable RowScope.() -> Unit =
        { Text("数字一致，同意连接") }

    internal val `lambda$-1878284177`: @Composable RowScope.() -> Unit =
        { Text("拒绝") }

    internal val `lambda$-1257001066`: @Composable RowScope.() -> Unit =
        { Text("完成") }
}
