/*
 * Holds two fixed composable lambdas, each drawing one text label; their RowScope receiver means
 * they can only be invoked as content inside a Row scope.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Extracted lambdas from PhoneFamilyHomeActivity
object ComposableSingletonsPhoneFamilyHomeActivityKt {
  internal val scanNewFrameText: @Composable RowScope.() -> Unit = {
    Text("扫码连接新相框")
  }

  internal val manageFrameText: @Composable RowScope.() -> Unit = {
    Text("管理这台相框")
  }
}
