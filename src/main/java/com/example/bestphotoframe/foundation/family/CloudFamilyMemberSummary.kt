/*
 * Holds a member's ids, optional display name and role string.
 */
package com.example.bestphotoframe.foundation.family

data class CloudFamilyMemberSummary(
    val id: String,
    val userId: String,
    val displayName: String?,
    val role: String,
)
