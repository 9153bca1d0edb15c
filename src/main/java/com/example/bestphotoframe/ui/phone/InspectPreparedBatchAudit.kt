/*
 * Runs the manager's read-only inspection of a prepared batch and returns its audit unchanged.
 * verifyAndDeleteSlim calls this on Dispatchers.IO before it asks for any deletion.
 */
package com.example.bestphotoframe.ui.phone

import com.example.bestphotoframe.foundation.phone.PhonePhotoSlimmingManager
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingBatchAudit
import com.example.bestphotoframe.foundation.phone.PhotoSlimmingPreparedBatch

/**
 * Audits a prepared slimming batch without modifying anything.
 */
internal fun inspectPreparedBatchAudit(
    manager: PhonePhotoSlimmingManager,
    batch: PhotoSlimmingPreparedBatch,
): PhotoSlimmingBatchAudit {
    val audit = manager.inspectPreparedBatchReadOnly(batch)
    
    return audit
}
