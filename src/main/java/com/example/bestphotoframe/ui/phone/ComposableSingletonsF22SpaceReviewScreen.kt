/*
 * Holds fixed label composables as lambda values so screens can pass them as content slots instead
 * of building new lambdas. Most have a RowScope receiver, matching slots such as a Material 3
 * Button's content, and one has a LazyItemScope receiver for use inside a lazy list item. Each
 * lambda only renders one Text with a fixed string, so there is no shared state and no required
 * call order.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared label contents for the buttons and list items of the space review screen.
internal object ComposableSingletonsF22SpaceReviewScreenKt {
  /**
   * These are vals on an object, so each lambda is created once and the same instance goes to
   * every caller and every recomposition.
   */
  internal val backText: @Composable RowScope.() -> Unit = {
    Text(text = "‹ 返回")
  }

  internal val moreText: @Composable RowScope.() -> Unit = {
    Text(text = "更多")
  }

  internal val openSystemConfirmText: @Composable RowScope.() -> Unit = {
    Text(text = "打开系统确认")
  }

  internal val progressBackToPlanText: @Composable RowScope.() -> Unit = {
    Text(text = "返回整理方案")
  }

  internal val viewOrganizeDetailsText: @Composable RowScope.() -> Unit = {
    Text(text = "查看本次整理详情")
  }

  /**
   * This is the only label with an explicit color, and F22Red comes from the same package.
   */
  internal val progressEndOrganizeText: @Composable RowScope.() -> Unit = {
    Text(text = "结束本次整理", color = F22Red)
  }

  internal val abandonAndRestartText: @Composable RowScope.() -> Unit = {
    Text(text = "放弃旧任务，重新开始")
  }

  /**
   * Fills the item width with 24 dp padding on every side, so the message sits as a padded block
   * in the list.
   */
  internal val noPhotosForFilterText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "这个筛选条件下没有照片，可点右上角重新筛选。", modifier = Modifier.fillMaxWidth().padding(24.dp))
  }

  internal val editText: @Composable RowScope.() -> Unit = {
    Text(text = "修改")
  }

  internal val backToOrganizeText: @Composable RowScope.() -> Unit = {
    Text(text = "返回整理")
  }

  /**
   * Has the same text as summaryCloseText but is a separate field, so changing one label leaves
   * the other unchanged.
   */
  internal val filterCloseText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
  }

  internal val viewProgressText: @Composable RowScope.() -> Unit = {
    Text(text = "查看整理进度")
  }

  internal val summaryEndOrganizeText: @Composable RowScope.() -> Unit = {
    Text(text = "结束这次整理")
  }

  internal val recheckPhonePhotosText: @Composable RowScope.() -> Unit = {
    Text(text = "重新检查手机照片")
  }

  internal val summaryCloseText: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
  }

  /**
   * Has the same text as progressBackToPlanText, and the two are edited independently.
   */
  internal val detailsBackToPlanText: @Composable RowScope.() -> Unit = {
    Text(text = "返回整理方案")
  }

  internal val backToResultText: @Composable RowScope.() -> Unit = {
    Text(text = "返回本次结果")
  }

  internal val confirmAbandonAndRescanText: @Composable RowScope.() -> Unit = {
    Text(text = "确认放弃旧任务并重新扫描")
  }

  internal val backToCurrentTaskText: @Composable RowScope.() -> Unit = {
    Text(text = "返回当前任务")
  }

  internal val confirmEndText: @Composable RowScope.() -> Unit = {
    Text(text = "确定结束本次")
  }

  internal val continueOrganizingText: @Composable RowScope.() -> Unit = {
    Text(text = "返回，继续整理")
  }

  internal val confirmStartText: @Composable RowScope.() -> Unit = {
    Text(text = "确认开始整理")
  }

  internal val notNowText: @Composable RowScope.() -> Unit = {
    Text(text = "暂不整理")
  }
}
