package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingBatchAudit
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPreparedBatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-inspects a prepared slimming batch without changing it and stores the audit for display.
 */
private class PreparedBatchAuditTask(
    private val batch: PhotoSlimmingPreparedBatch,
    private val preparedSlimAudit: MutableState<PhotoSlimmingBatchAudit?>,
    private val slimmingManager: PhonePhotoSlimmingManager,
    private val preparedSlimBatch: MutableState<PhotoSlimmingPreparedBatch?>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Hides the previous audit so no stale result shows while inspection runs.
        preparedSlimAudit.value = null
        // Inspection reads storage, so it runs on the IO dispatcher instead of the caller's
        // thread.
        val audit = withContext(Dispatchers.IO) {
            slimmingManager.inspectPreparedBatchReadOnly(batch)
        }
        // Only publish the result if the batch is still the prepared one.
        if (preparedSlimBatch.value == batch) {
            preparedSlimAudit.value = audit
        }
    }
}
