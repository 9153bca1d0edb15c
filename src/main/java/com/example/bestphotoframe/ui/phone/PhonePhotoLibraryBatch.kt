package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableIntState
import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPreparedBatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Prepares a slimming batch for the selected source keys, reporting progress capped at the batch size.
internal fun phonePhotoLibraryBatch(
    manager: PhonePhotoSlimmingManager,
    keys: Set<String>,
    scope: CoroutineScope,
    doneState: MutableIntState,
    totalState: MutableIntState,
): PhotoSlimmingPreparedBatch? {
    val candidates = manager.loadCandidates().filter { it.sourceKey in keys }
    // Returns null when no loaded candidate's sourceKey is in keys, which includes an empty keys
    // set.
    if (candidates.isEmpty()) return null
    return manager.prepareBatch(candidates) { done, total ->
        scope.launch {
            // The state writes are launched on scope, not made inside the callback. Both values
            // are capped at the batch size, which prepareBatch's own counts never pass.
            doneState.intValue = done.coerceAtMost(PhonePhotoSlimmingManager.MAX_BATCH_SIZE)
            totalState.intValue = minOf(total, PhonePhotoSlimmingManager.MAX_BATCH_SIZE)
        }
    }
}
