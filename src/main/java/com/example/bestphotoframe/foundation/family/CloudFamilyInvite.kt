/*
 * Pairs an invite code and its expiry string with its family.
 */
package com.example.bestphotoframe.foundation.family

data class CloudFamilyInvite(
    val id: String,
    val familyId: String,
    val familyName: String,
    val code: String,
    val expiresAt: String,
)
