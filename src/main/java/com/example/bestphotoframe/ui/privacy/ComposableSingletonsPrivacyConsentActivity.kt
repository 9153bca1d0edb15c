/*
 * Keeps five composable lambdas that each render one localized string as a Text. Each lambda has a
 * RowScope receiver, so it fits a Material 3 button's content slot directly. Each is built once
 * with the object and reused on every composition.
 */
package com.example.bestphotoframe.ui.privacy

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.example.bestphotoframe.R

// Button contents shared by the privacy consent screen.
internal object ComposableSingletonsPrivacyConsentActivity {
    /**
     * stringResource resolves when the lambda runs in composition, so the label follows the
     * current locale rather than being fixed at creation.
     */
    val privacyPolicyActionLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_v1_7c_privacy_policy_action))
    }

    val termsActionLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_v1_7c_terms_action))
    }

    val agreeAndContinueLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_v1_7c_agree_and_continue))
    }

    val declineAndExitLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_v1_7c_decline_and_exit))
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_v1_7c_close))
    }
}
