/*
 * Links one member to one family with a role, a permission set and a join time.
 */
package com.example.bestphotoframe.foundation.identity

data class FamilyMembership(
    val familyId: String,
    val memberId: String,
    val role: FamilyRole,
    val permissions: Set<FamilyPermission>,
    val joinedAtEpochMillis: Long
)
