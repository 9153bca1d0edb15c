/*
 * Defines reusable RowScope composable lambdas, each showing a single Text with one localized
 * string, for row-based content slots such as Material3 button contents.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.bestphotoframe.R

/**
 * Each val is initialized once, when the object is first accessed, so callers reuse the same
 * lambda instance across recompositions instead of allocating new ones.
 */
internal object ComposableSingletonsFrameSystemGalleryActivityKt {
    val backLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_f21c1_back))
        }

    val previousLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_f21c1_previous))
        }

    val nextLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_f21c1_next))
        }

    /**
     * Renders the same back label as backLambda but as a separate instance.
     */
    val secondBackLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_f21c1_back))
        }

    val grantAccessLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_f21c1_grant_access))
        }

    val retryLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_f21c1_retry))
        }

    val refreshLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_f21c1_refresh))
        }
}
