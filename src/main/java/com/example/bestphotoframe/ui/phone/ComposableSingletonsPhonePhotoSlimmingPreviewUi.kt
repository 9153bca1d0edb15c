package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** Cached button label lambdas for [PhonePhotoSlimmingPreviewUi]. */
internal object ComposableSingletonsPhonePhotoSlimmingPreviewUiKt {
    /** Button label: generate preview. */
    internal val generatePreviewText: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_generate_preview_action))
    }
    /** Outlined button label: cancel batch. */
    internal val candidateCancelBatchText: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_cancel_batch))
    }
    /** Outlined button label: check again without modifying photos. */
    internal val checkAgainText: @Composable RowScope.() -> Unit = {
        Text("重新检查（不修改照片）")
    }
    /** Button label: confirm replace. */
    internal val confirmReplaceText: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_confirm_replace))
    }
    /** Outlined button label: cancel batch. */
    internal val previewCancelBatchText: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_cancel_batch))
    }
    /** Button label: continue with the next batch. */
    internal val continueNextBatchText: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r3_continue_next_batch))
    }
    /** Outlined button label: finish for now. */
    internal val finishForNowText: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r3_finish_for_now))
    }
    /** Button label: close preview. */
    internal val closePreviewText: @Composable RowScope.() -> Unit = {
        Text(stringResource(com.example.bestphotoframe.R.string.bpf_v1_8a_r2_close_preview))
    }
}
