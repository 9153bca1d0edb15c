/*
 * Holds reusable composable text blocks, each stored once as a lambda value so callers pass the
 * same instance on every recomposition. RowScope lambdas fit slots that lay content out in a row,
 * such as button content, while ColumnScope lambdas fit column-style slots. Each lambda looks up
 * its string resource when it composes, so the text follows the current locale and configuration.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.bestphotoframe.R

object ComposableSingletons {
    /**
     * The RowScope receiver means this can only be passed where a row-scoped content lambda is
     * expected.
     */
    val backText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.bpf_v1_9h1_back))
    }

    /**
     * Uses the theme's error color, so its look changes with the active color scheme.
     */
    val permissionDeniedText: @Composable() (ColumnScope.() -> Unit) = @Composable {
        Text(
            text = stringResource(R.string.bpf_v1_9h1_permission_denied),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(12.dp)
        )
    }

    val backToTransferText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.bpf_v1_9h1_back_to_transfer))
    }

    /**
     * Wraps its own Column with 8dp gaps, so the spacing holds whatever arrangement the caller's
     * column uses.
     */
    val stepsCard: @Composable() (ColumnScope.() -> Unit) = @Composable {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(14.dp)
        ) {
            Text(
                text = stringResource(R.string.bpf_v1_9h1_steps_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            // The steps always appear in this fixed order, under the bold title.
            Text(stringResource(R.string.bpf_v1_9h1_step_1))
            Text(stringResource(R.string.bpf_v1_9h1_step_2))
            Text(stringResource(R.string.bpf_v1_9h1_step_3))
        }
    }

    val startText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.bpf_v1_9h1_start))
    }

    val stopText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.bpf_v1_9h1_stop))
    }

    val retryText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.bpf_v1_9h1_retry))
    }

    val openNetworkSettingsText: @Composable() (RowScope.() -> Unit) = @Composable {
        Text(stringResource(R.string.bpf_v1_9h1_open_network_settings))
    }
}
