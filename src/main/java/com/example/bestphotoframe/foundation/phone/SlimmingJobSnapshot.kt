/*
 * Holds one read-only snapshot of a slimming job's progress and settings; by default it is in the
 * idle phase, with zero counts, empty strings and every flag off.
 */
package com.example.bestphotoframe.foundation.phone

/**
 * Every property is a val, so each update must go through copy().
 */
data class SlimmingJobSnapshot(
    val phase: SlimmingJobPhase = SlimmingJobPhase.IDLE,
    val totalAtStart: Int = 0,
    val completed: Int = 0,
    val releasedBytes: Long = 0L,
    val preparedInBatch: Int = 0,
    val examinedInBatch: Int = 0,
    val scanTotalInBatch: Int = 0,
    val autoReplaceEnabled: Boolean = false,
    val autoLaunchedBatchKey: String = "",
    val pauseRequested: Boolean = false,
    val requiresManualReview: Boolean = false,
    val message: String = ""
)
