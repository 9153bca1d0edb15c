/*
 * Holds counts of inbox items that were deleted and items that failed to delete.
 */
package com.example.bestphotoframe.foundation.transfer

data class ManagedInboxDeleteResult(
    val deletedCount: Int,
    val failedCount: Int,
)
