package com.example.bestphotoframe.foundation.storage

/**
 * overageBytes is how far usage exceeds the target quota, 0 when it fits.
 */
data class PlanChangeEvaluation(
    val decision: PlanChangeDecision,
    val usedOriginalBytes: Long,
    val targetQuotaBytes: Long,
    val overageBytes: Long,
)
