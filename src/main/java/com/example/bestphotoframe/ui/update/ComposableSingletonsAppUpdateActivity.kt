/*
 * Supplies three shared Compose lambdas, each filling a button's RowScope content slot with one
 * localized Text label; defining them once as object fields lets callers pass the same instance
 * instead of creating a new lambda.
 */
package com.example.bestphotoframe.ui.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R

/**
 * Composable singleton lambdas.
 * 可组合的单例lambda。
 */
internal object ComposableSingletonsAppUpdateActivityKt {
/**
 * stringResource resolves the text during composition, so the label follows the current locale.
 */
val retryButtonContent: @Composable ((RowScope.() -> Unit)) = {
        Text(text = stringResource(R.string.bpf_v1_7d_update_retry))
  }

val backButtonContent: @Composable ((RowScope.() -> Unit)) = {
        Text(text = stringResource(R.string.bpf_v1_7d_update_back))
  }

val downloadInstallButtonContent: @Composable ((RowScope.() -> Unit)) = {
        Text(text = stringResource(R.string.bpf_v1_7d_update_download_install))
  }

}
