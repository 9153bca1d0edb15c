package com.example.bestphotoframe.foundation.phone

/** A batch is safe to replace only when the journal matches and every original and staged item is readable. */
data class PhotoSlimmingBatchAudit(
    val total: Int,
    val originalReadable: Int,
    val stageReadable: Int,
    val journalMatches: Boolean,
    val problems: List<String>,
) {
    /**
     * total must be above 0, so an empty batch never qualifies. Example: 5 of 5 originals and 4 of
     * 5 staged readable gives false.
     */
    val safeToReplace: Boolean
        get() = journalMatches && total > 0 && originalReadable == total && stageReadable == total
}
