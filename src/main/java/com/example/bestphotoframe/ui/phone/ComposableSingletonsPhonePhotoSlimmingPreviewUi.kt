package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Cached button label lambdas for [PhonePhotoSlimmingPreviewUi]. */
internal object `ComposableSingletons$PhonePhotoSlimmingPreviewUiKt` {
    /** Button label: generate preview. */
    internal val `lambda$-1632426971`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_generate_preview_action))
    }
    /** Outlined button label: cancel batch. */
    internal val `lambda$849810599`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_cancel_batch))
    }
    /** Outlined button label: check again without modifying photos. */
    internal val `lambda$1352670390`: @Composable RowScope.() -> Unit = {
        Text("重新检查（不修改照片）")
    }
    /** Button label: confirm replace. */
    internal val `lambda$1410304345`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_confirm_replace))
    }
    /** Outlined button label: cancel batch. */
    internal val `lambda$1352666075`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_cancel_batch))
    }
    /** Button label: continue with the next batch. */
    internal val `lambda$1092393345`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r3_continue_next_batch))
    }
    /** Outlined button label: finish for now. */
    internal val `lambda$1914710975`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r3_finish_for_now))
    }
    /** Button label: close preview. */
    internal val `lambda$-418784344`: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_close_preview))
    }
}
