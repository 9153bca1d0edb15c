/*
 * Holds one family member; the link to a user is optional and defaults to null.
 */
package com.example.bestphotoframe.foundation.identity

data class Member(
    val memberId: String,
    val familyId: String,
    val displayName: String,
    val userId: String? = null,
    val createdAtEpochMillis: Long
)
