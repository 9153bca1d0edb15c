/*
 * Handles the result of the delete-confirmation screen for a slimming batch. On RESULT_OK the
 * manager finalizes the pending batch on the IO dispatcher, its counts become the completion
 * state, the selection is cleared and the refresh counter rises. Otherwise the pending batch is
 * read again and a cancelled message is shown.
 */
package com.example.bestphotoframe.ui.phone

import android.app.Activity
import android.content.Context
import androidx.activity.result.ActivityResult
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPreparedBatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 删除确认的 ActivityResult 回流后调用。确认时在 IO 线程 finalize 待处理批次并记录完成结果,
 * 否则重新读取待处理批次并提示已取消。
 */
internal suspend fun finishSlimmingDelete(
    result: ActivityResult,
    selectedKeys: SnapshotStateMap<String, Boolean>,
    snackbar: SnackbarHostState,
    context: Context,
    slimmingManager: PhonePhotoSlimmingManager,
    preparedSlimBatch: MutableState<PhotoSlimmingPreparedBatch?>,
    slimCompleted: MutableState<LibrarySlimCompleted?>,
    photoRefreshGeneration: MutableIntState,
) {
    val batchResult = withContext(Dispatchers.IO) {
        // batchResult is null both when the user declined and when finalizing returns null.
        if (result.resultCode == Activity.RESULT_OK) slimmingManager.finalizePendingBatch() else null
    }
    // On confirmation the prepared batch is cleared even if finalizing returned null. On refusal
    // it is read again from the manager rather than kept.
    preparedSlimBatch.value = if (result.resultCode == Activity.RESULT_OK) null
    else withContext(Dispatchers.IO) { slimmingManager.pendingPreparedBatch() }
    if (result.resultCode == Activity.RESULT_OK && batchResult != null) {
        slimCompleted.value = LibrarySlimCompleted(
            deletedCount = batchResult.completedCount,
            releasedBytes = batchResult.releasedBytes,
            originalSizeBytes = batchResult.originalBytes,
        )
        selectedKeys.clear()
        // Raising the counter changes observed state, so readers of photoRefreshGeneration
        // recompose; for example, 4 becomes 5.
        photoRefreshGeneration.intValue++
    } else {
        // This branch also runs when RESULT_OK came back but finalizing returned null.
        // showSnackbar suspends until the snackbar is dismissed, so this function returns only
        // after that.
        snackbar.showSnackbar(context.getString(R.string.bpf_v1_8b_slim_cancelled))
    }
}
