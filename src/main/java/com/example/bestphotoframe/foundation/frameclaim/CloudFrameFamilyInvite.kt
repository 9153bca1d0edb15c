/*
 * Value holder pairing an invite code with its family and expiry time.
 */
package com.example.bestphotoframe.foundation.frameclaim

data class CloudFrameFamilyInvite(
  val id: String,
  val familyId: String,
  val familyName: String,
  val code: String,
  val expiresAt: String
)
