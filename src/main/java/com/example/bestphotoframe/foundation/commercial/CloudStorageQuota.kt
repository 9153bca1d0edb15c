/*
 * Immutable family storage quota: limit and used bytes, state, and an optional grace-period end
 * time.
 */
package com.example.bestphotoframe.foundation.commercial

data class CloudStorageQuota(
    val familyId: String,
    val quotaBytes: Long,
    val usedOriginalBytes: Long,
    val state: CloudStorageState,
    val graceEndsAtEpochMillis: Long? = null,
)
