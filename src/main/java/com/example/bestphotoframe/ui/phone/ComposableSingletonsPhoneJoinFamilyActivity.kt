/*
 * Holds composable lambdas that each show one label read through stringResource, so the text
 * follows the app's resources for the current locale. Three take a RowScope receiver to fit button
 * content slots.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.example.bestphotoframe.R

/**
 * 加入家庭页面按钮和输入框标签使用的文字内容
 */
internal val joinBackButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.bpf_c4c2_back))
}

internal val joinScanInviteButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.bpf_c4c2_scan_invite))
}

/**
 * It has no RowScope receiver, so it fits a plain composable slot such as a text field label
 * rather than button content.
 */
internal val joinCodeLabel: @Composable () -> Unit = {
    Text(text = stringResource(R.string.bpf_c4c2_code_label))
}

internal val joinActionButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.bpf_c4c2_join_action))
}
