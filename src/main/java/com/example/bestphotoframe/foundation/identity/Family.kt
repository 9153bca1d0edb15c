/*
 * Names a family group that devices and pairings refer to by familyId.
 */
package com.example.bestphotoframe.foundation.identity

data class Family(
    val familyId: String,
    val displayName: String,
    val createdAtEpochMillis: Long,
)
