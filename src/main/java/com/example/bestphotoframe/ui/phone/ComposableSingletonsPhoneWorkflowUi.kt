package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Cached button label lambdas for the phone workflow UI. */
internal object ComposableSingletonsPhoneWorkflowUiKt {
    /** Text button label: transfer back. */
    internal val transferBackText: @Composable RowScope.() -> Unit = {
        Text("‹ ${stringResource(com.example.bestphotoframe.R.string.bpf_d2r2_transfer_back)}")
    }
}
