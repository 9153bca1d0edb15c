package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingBatchAudit
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPreparedBatch

private suspend fun inspectPreparedBatch(slimmingManager: PhonePhotoSlimmingManager, current: PhotoSlimmingPreparedBatch): PhotoSlimmingBatchAudit {
   // Delegates to the manager's read-only inspection of the given prepared batch.
   return slimmingManager.inspectPreparedBatchReadOnly(current)
}
