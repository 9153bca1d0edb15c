package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R

/**
 * Holds content lambdas that capture no state, so each is built once and the same instance is
 * passed on every recomposition.
 */
internal object `ComposableSingletons$FamilyDeviceManagementActivityKt` {
    internal val `lambda$2009308613`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_family_devices_back))
    }
    internal val `lambda$-1590391629`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_family_devices_refresh))
    }
    /**
     * The ColumnScope receiver means this can only be placed inside a column slot; the 16dp
     * padding applies to the text alone.
     */
    internal val `lambda$-1641078240`: @Composable ColumnScope.() -> Unit = {
        Text(stringResource(R.string.bpf_family_devices_empty), modifier = Modifier.padding(16.dp))
    }
    internal val `lambda$1109356210`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_family_devices_refresh))
    }
    internal val `lambda$-523916405`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_family_devices_remove_confirm))
    }
    internal val `lambda$1011480265`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.bpf_family_devices_remove_cancel))
    }
    /**
     * Has no receiver scope, so it fits a slot that takes a plain composable.
     */
    internal val `lambda$-1508927900`: @Composable () -> Unit = {
        Text(stringResource(R.string.bpf_family_devices_remove_title))
    }
}
