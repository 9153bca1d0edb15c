/*
 * Handles the result of the system delete-confirmation activity. The viewer is closed in every
 * case. Only RESULT_OK clears the selection, bumps the refresh generation and reports success; any
 * other result code reports cancellation.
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
import com.example.bestphotoframe.foundation.phone.RecentPhoto

internal suspend fun handleDirectDeleteResult(
    result: ActivityResult,
    selectedKeys: SnapshotStateMap<String, Boolean>,
    snackbar: SnackbarHostState,
    context: Context,
    viewerPhoto: MutableState<RecentPhoto?>,
    refreshGeneration: MutableIntState,
) {
    // Cleared before branching, so a photo that may now be gone is not left open in the viewer.
    viewerPhoto.value = null
    when {
        result.resultCode == Activity.RESULT_OK -> {
            // After a successful delete, the selected keys point at removed items, so they are
            // dropped before the reload.
            selectedKeys.clear()
            reload(refreshGeneration)
            snackbar.showSnackbar(context.getString(R.string.bpf_v1_8b_delete_done))
        }
        else -> snackbar.showSnackbar(context.getString(R.string.bpf_v1_8b_delete_cancelled))
    }
}

// Bumping the generation makes the library load MediaStore again.
internal fun reload(refreshGeneration: MutableIntState) {
    refreshGeneration.intValue++
}
