/*
 * Lifecycle record linking device and installation ids; family fields are nullable.
 */
package com.example.bestphotoframe.foundation.frameclaim

data class CloudFrameLifecycleStatus(
  val status: String,
  val deviceId: String,
  val installationId: String,
  val familyId: String?,
  val familyName: String?
)
