/*
 * Guards the deletion of originals after slimming. It first audits the prepared batch on the IO
 * dispatcher and publishes that audit to UI state. Only when the audit allows replacement and the
 * batch is still the prepared one does it build a delete request and launch it. A failed check or
 * a null request shows a snackbar and stops.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingBatchAudit
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPreparedBatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyAndDeleteSlim(
    batch: PhotoSlimmingPreparedBatch,
    snackbar: SnackbarHostState,
    context: Context,
    slimmingDeleteLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>,
    preparedSlimAudit: MutableState<PhotoSlimmingBatchAudit?>,
    slimmingManager: PhonePhotoSlimmingManager,
    preparedSlimBatch: MutableState<PhotoSlimmingPreparedBatch?>,
) {
    // Cleared first, so the UI shows no stale audit from an earlier batch while this one runs.
    preparedSlimAudit.value = null
    val audit = withContext(Dispatchers.IO) {
        inspectPreparedBatchAudit(slimmingManager, batch)
    }
    preparedSlimAudit.value = audit
    // Only request deletion of originals if the audit passed and the batch is still the current one.
    when {
        // The batch is compared with ==, so a batch that was replaced in state during the audit
        // blocks deletion.
        audit.safeToReplace == false || (preparedSlimBatch.value == batch) == false -> {
            snackbar.showSnackbar("核验未通过，已阻止删除原图")
            return
        }
    }
    val intent = withContext(Dispatchers.IO) {
        createSlimDeleteRequest(slimmingManager, batch)
    }
    when {
        // A null here also covers any exception inside createSlimDeleteRequest, because that
        // function catches every throwable.
        intent == null -> {
            snackbar.showSnackbar(context.getString(R.string.bpf_v1_8b_slim_failed))
            return
        }
        else -> slimmingDeleteLauncher.launch(IntentSenderRequest.Builder(intent.intentSender).build())
    }
}
