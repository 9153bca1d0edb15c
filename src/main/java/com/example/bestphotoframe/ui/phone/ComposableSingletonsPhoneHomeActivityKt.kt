/*
 * Holds ready-made composable lambdas, and each one renders a single Text whose string is looked
 * up from resources when the lambda is composed. Because they are vals on an object, each lambda
 * is created once and the same instance is passed wherever it is used, instead of a new lambda
 * being built on every recomposition. None of the lambdas captures anything, so none depends on
 * caller state. Because stringResource reads the current configuration, the shown text follows
 * locale changes. Only the two badge lambdas add padding, weight and typography on top of plain
 * text.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R

/** PhoneHomeActivity 中复用的无捕获 Compose lambda（按钮文字、标题、筛选项与角标） */
internal object ComposableSingletonsPhoneHomeActivityKt {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this value and the
     * other RowScope values can be passed directly as a button's content. They cannot be used
     * where a plain () -> Unit is expected.
     */
    internal val scanPromptTransferText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_scan_prompt_sync))
    }

    internal val scanPromptLaterText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_scan_prompt_later))
    }

    internal val postTransferFreeUpSpaceText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d2r2_post_transfer_action))
    }

    internal val postTransferLaterText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d2r2_post_transfer_later))
    }

    /**
     * With no receiver, this fits slots typed as plain composable lambdas, such as the title and
     * text slots of a Material3 AlertDialog.
     */
    internal val postTransferTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_v1_5e1_post_transfer_title))
    }

    internal val postTransferBodyText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_v1_5e1_post_transfer_body))
    }

    internal val duplicateSendAgainText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_history_send_again_confirm))
    }

    internal val duplicateCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_history_cancel))
    }

    internal val grantMediaPermissionText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_batch_grant_permission))
    }

    internal val duplicateTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_history_duplicate_dialog_title))
    }

    internal val allowVideoAccessText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_v1_5e1_video_permission_action))
    }

    internal val syncUntransferredText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_sync_backlog_button))
    }

    /**
     * The three filter values have no receiver, so they fit plain label slots rather than button
     * content.
     */
    internal val filterAllText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d2r2_filter_all))
    }

    internal val filterUntransferredText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d2r2_filter_untransferred))
    }

    internal val filterSavedText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d2r2_filter_saved))
    }

    /**
     * Shows the same string as filterAllText but is a separate value, so editing one leaves the
     * other unchanged.
     */
    internal val standaloneFilterAllText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d2r2_filter_all))
    }

    internal val goConnectText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_v1_9h2_go_connect))
    }

    internal val switchFrameText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_frame_switch))
    }

    /**
     * Padding, weight and style match videoBadge so the two badges render at the same
     * size.
     */
    internal val savedOnFrameBadge: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.bpf_photo_badge_saved_frame),
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    /**
     * Text size comes from MaterialTheme.typography.labelSmall of the surrounding theme at
     * composition time. The 5.dp by 2.dp padding adds 10dp to the width and 4dp to the height of
     * the text.
     */
    internal val videoBadge: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.bpf_v1_5e1_video_badge),
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
