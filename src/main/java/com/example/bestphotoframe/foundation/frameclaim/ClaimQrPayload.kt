/*
 * Holds a parsed claim scan; any field may be null.
 */
package com.example.bestphotoframe.foundation.frameclaim

data class ClaimQrPayload(
    val shortCode: String?,
    val claimToken: String?,
    val expectedFamilyId: String?,
)
