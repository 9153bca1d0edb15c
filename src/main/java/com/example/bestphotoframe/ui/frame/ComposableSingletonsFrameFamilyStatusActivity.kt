/*
 * Holds composable lambdas that each render one localized string as a Text, for use as button
 * content. Because each is a val on an object, it is built once, and every caller passes the same
 * lambda instance.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.bestphotoframe.R

// Button contents shared by the frame family status screen
object ComposableSingletonsFrameFamilyStatusActivityKt {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
     * directly as that argument.
     */
    internal val backToFrameText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.bpf_claim_back))
        }

    internal val inviteFamilyText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.bpf_c4e_frame_invite_action))
        }

    internal val regenerateInviteText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.bpf_c4e_frame_invite_new))
        }

    internal val refreshStatusText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.bpf_frame_family_status_refresh))
        }

    internal val unboundReconnectText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.bpf_frame_family_status_reconnect))
        }

    /**
     * Shows the same string resource as unboundReconnectText but is a separate lambda, so either
     * label can change alone.
     */
    internal val revokedReconnectText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.bpf_frame_family_status_reconnect))
        }

    internal val connectFamilyText: @Composable RowScope.() -> Unit =
        {
            Text(stringResource(R.string.bpf_frame_family_status_connect))
        }
}
