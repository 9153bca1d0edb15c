/*
 * Decides what happens to cloud storage when a plan changes or an entitlement ends, by comparing
 * the bytes of stored originals against a quota, and rejects negative inputs with
 * IllegalArgumentException.
 */
package com.example.bestphotoframe.foundation.storage

import com.example.bestphotoframe.foundation.commercial.CloudStorageState

object CloudQuotaPolicy {
    fun evaluateActivePlanChange(usedOriginalBytes: Long, targetQuotaBytes: Long): PlanChangeEvaluation {
        require(usedOriginalBytes >= 0L)
        require(targetQuotaBytes >= 0L)
        // Only bytes above the target count, floored at zero: 5 GB used against a 3 GB quota gives
        // 2 GB and requires cleanup, while equal usage gives 0 and allows the change.
        val overage = (usedOriginalBytes - targetQuotaBytes).coerceAtLeast(0L)
        return PlanChangeEvaluation(
            if (overage == 0L) PlanChangeDecision.ALLOW_NOW else PlanChangeDecision.REQUIRE_USER_CLEANUP,
            usedOriginalBytes,
            targetQuotaBytes,
            overage
        )
    }

    fun stateAfterEntitlementLoss(usedOriginalBytes: Long, fallbackQuotaBytes: Long): CloudStorageState {
        require(usedOriginalBytes >= 0L)
        require(fallbackQuotaBytes >= 0L)
        // Usage exactly at the fallback quota pauses backup instead of going read-only.
        return if (usedOriginalBytes > fallbackQuotaBytes) {
            CloudStorageState.OVER_QUOTA_READ_ONLY
        } else {
            CloudStorageState.BACKUP_PAUSED
        }
    }
}
