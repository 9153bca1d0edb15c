/*
 * Ticket from claim creation; its id and claimToken later query claim status.
 */
package com.example.bestphotoframe.foundation.frameclaim

data class CloudFrameClaimTicket(
  val id: String,
  val claimToken: String,
  val shortCode: String,
  val expiresInSeconds: Int,
  val expiresAt: String
)
