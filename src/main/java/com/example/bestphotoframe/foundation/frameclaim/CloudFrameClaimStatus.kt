/*
 * Claim state from the status lookup; family, device and lifecycle values are nullable.
 */
package com.example.bestphotoframe.foundation.frameclaim

data class CloudFrameClaimStatus(
  val id: String,
  val status: String,
  val expiresAt: String,
  val familyId: String?,
  val familyName: String?,
  val deviceId: String?,
  val lifecycleToken: String?
)
