package com.example.bestphotoframe.ui.phone

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingBatchAudit
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPreparedBatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-audits the batch and runs the cancel step only when the audit allows replacement.
 */
private class PreparedBatchConfirmTask(
    private val batch: PhotoSlimmingPreparedBatch,
    private val snackbar: SnackbarHostState,
    private val context: Context,
    private val preparedSlimAudit: MutableState<PhotoSlimmingBatchAudit?>,
    private val slimmingManager: PhonePhotoSlimmingManager,
    private val preparedSlimBatch: MutableState<PhotoSlimmingPreparedBatch?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        preparedSlimAudit.value = null
        val audit = withContext(Dispatchers.IO) {
            slimmingManager.inspectPreparedBatchReadOnly(batch)
        }
        // Published even if the batch has since changed, unlike the audit-only task.
        preparedSlimAudit.value = audit
        // A failed audit, or a batch swapped during inspection, stops here and leaves the batch
        // state untouched.
        if (!audit.safeToReplace || preparedSlimBatch.value != batch) {
            snackbar.showSnackbar("核验未通过，已保留本批照片和任务记录")
            return
        }
        withContext(Dispatchers.IO) { slimmingManager.cancelPendingBatch() }
        // Cleared only after the cancel returns; if it throws, the batch stays prepared.
        preparedSlimBatch.value = null
        snackbar.showSnackbar(context.getString(R.string.bpf_v1_8b_slim_cancelled))
    }
}
