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
object `ComposableSingletons$PhoneDashboardActivityKt` {

    /**
     * Styling lives inside the lambda, so every caller gets the same padding, primary colour,
     * SemiBold weight and bodySmall style.
     */
    internal val `lambda$1992077516`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.bpf_v1_8c_keep_result),
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * The RowScope receiver lets this fill a Row-based content slot. No RowScope members are used,
     * so the content is just one Text.
     */
    internal val `lambda$1994870871`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_v1_8a_slim_card_action))
    }

    internal val `lambda$-275730544`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d3_view_first))
    }

    internal val `lambda$1546306002`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d3_release_action))
    }

    internal val `lambda$1807413291`: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d3_quick_release_confirm_title))
    }

    /**
     * Uses the same string resource as the lambdas at 36 and 56, so editing bpf_d3_release_action
     * relabels all three; a button that needs different text needs its own resource.
     */
    internal val `lambda$-1862880028`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d3_release_action))
    }

    internal val `lambda$-463926426`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_history_cancel))
    }

    internal val `lambda$537678868`: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d3_legacy_delete_title))
    }

    internal val `lambda$-446050675`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d3_release_action))
    }

    internal val `lambda$-376402801`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_history_cancel))
    }

    internal val `lambda$-448903821`: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_d3_release_done_title))
    }

    internal val `lambda$-1432633364`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_done_action))
    }

    /**
     * Title and body are separate lambdas so each can fill its own slot.
     */
    internal val `lambda$-1435486510`: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_unsupported_title))
    }

    internal val `lambda$-1400662573`: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_unsupported_body))
    }

    internal val `lambda$1875751243`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_done_action))
    }

}
