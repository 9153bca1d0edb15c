/*
 * Holds composable lambdas that each render one Text from a localized string resource. The
 * RowScope receiver lets them be passed as row-based content slots, such as a Material3 Button's
 * content parameter, and the object keeps one shared instance of each.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.bestphotoframe.R

internal object ComposableSingletonsFrameRecoveryActivityKt {
    val permissionActionLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_v1_6l1_recovery_permission_action))
        }

    val restoreActionLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_v1_6l1_recovery_restore_action))
        }

    val familyAuthorizeLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_v1_6l1_recovery_family_authorize))
        }

    /**
     * Shows the same string as restoreActionLambda but is a distinct object, so an identity
     * comparison between the two is false.
     */
    val secondRestoreActionLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_v1_6l1_recovery_restore_action))
        }

    val retryLambda: @Composable RowScope.() -> Unit =
        @Composable {
            Text(stringResource(R.string.bpf_v1_6l1_recovery_retry))
        }
}
