package com.example.bestphotoframe.foundation.phone

/** A batch is safe to replace only when the journal matches and every original and staged item is readable. */
data class PhotoSlimmingBatchAudit(
    val inspectedCount: Int,
    val originalReadableCount: Int,
    val slimmedReadableCount: Int,
    val taskRecordMatches: Boolean,
    val failureExamples: List<String>,
) {
    /**
     * inspectedCount must be above 0, so an empty batch never qualifies. Example: 5 of 5 originals
     * and 4 of 5 staged readable gives false.
     */
    val safeToReplace: Boolean
        get() = taskRecordMatches && inspectedCount > 0 && originalReadableCount == inspectedCount && slimmedReadableCount == inspectedCount
}
