/*
 * Holds composable lambdas that are each built once, as fields of a singleton object, so callers
 * can pass the same instance on every recomposition instead of creating new ones. Each lambda only
 * emits a Text with a string resource, which is resolved for the current locale when it is
 * composed.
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

// Stateless composable lambdas shared by the cleanup review screen.
object ComposableSingletonsPhoneCleanupReviewActivity {

    val confirmTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_confirm_title))
    }

    /**
     * The RowScope receiver matches the content parameter of Row-based Material 3 components such
     * as Button and TextButton, so this lambda can be passed straight in as their content.
     */
    val deleteActionLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_d4_delete_action))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_history_cancel))
    }

    val unsupportedTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_unsupported_title))
    }

    val unsupportedBody: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_unsupported_body))
    }

    val doneActionLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_cleanup_done_action))
    }

    /**
     * Small bold labelSmall text with 5dp by 2dp padding; deleteBadge uses the same styling, so
     * keep the two in step when changing either.
     */
    val savedFrameBadge: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.bpf_photo_badge_saved_frame),
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }

    val deleteBadge: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.bpf_d3_delete_badge),
            modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
