/*
 * Holds prebuilt composable lambdas that each show one Text read from a string resource at
 * composition time, so a locale change relabels them on the next recomposition. Lambdas with a
 * RowScope receiver fit slots that take row content, such as Material 3 button content, while the
 * plain () -> Unit ones fit slots like dialog title and text. Each lambda is built once when the
 * object is first used, and callers reuse that same instance rather than making a new one on every
 * recomposition.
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

// Shared composable lambdas used by the phone dashboard screens and dialogs.
object ComposableSingletonsPhoneDashboardActivityKt {

    /**
     * Unlike the others, this text sets its own padding, primary colour, semibold weight and
     * bodySmall style, so it looks the same wherever it is placed.
     */
    internal val keepResultText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.bpf_v1_8c_keep_result),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val compressPhotosText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_v1_8a_slim_card_action))
    }

    internal val viewPhotosFirstText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d3_view_first))
    }

    internal val quickReleaseCardText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d3_release_action))
    }

    internal val quickReleaseConfirmTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d3_quick_release_confirm_title))
    }

    /**
     * Uses the same string resource as quickReleaseCardText and legacyDeleteConfirmText, so editing bpf_d3_release_action
     * relabels all three; a button that needs different text needs its own resource.
     */
    internal val dashboardReleaseText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d3_release_action))
    }

    /**
     * Shares bpf_history_cancel with legacyDeleteCancelText, so both cancel buttons change
     * together when that resource is edited.
     */
    internal val quickReleaseCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_history_cancel))
    }

    internal val legacyDeleteTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d3_legacy_delete_title))
    }

    internal val legacyDeleteConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d3_release_action))
    }

    internal val legacyDeleteCancelText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_history_cancel))
    }

    internal val releaseDoneTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d3_release_done_title))
    }

    /**
     * Shares bpf_cleanup_done_action with cleanupUnsupportedConfirmText, so editing that resource
     * relabels both confirm buttons.
     */
    internal val releaseDoneConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_done_action))
    }

    internal val cleanupUnsupportedTitleText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_unsupported_title))
    }

    /**
     * Has no RowScope receiver, so it fits a dialog body slot rather than a button.
     */
    internal val cleanupUnsupportedBodyText: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_unsupported_body))
    }

    internal val cleanupUnsupportedConfirmText: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_done_action))
    }

}
