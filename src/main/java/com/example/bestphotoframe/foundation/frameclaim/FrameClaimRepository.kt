/*
 * Creates and checks frame claims. createClaim sends the stored device id, model and app version
 * and returns a ticket, and status passes that ticket's id and token back to read the claim. Both
 * calls run on the IO dispatcher.
 */
package com.example.bestphotoframe.foundation.frameclaim

import android.content.Context
import android.os.Build
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FrameClaimRepository(
  context: Context,
  baseUrl: String = CloudApiEndpoint.forContext(context)
) {
  private val appContext = context.applicationContext
  private val api = CloudFrameClaimApiClient(baseUrl)
  private val identityRepository = LocalDeviceIdentityRepository(appContext)

  suspend fun createClaim(): CloudFrameClaimTicket = withContext(Dispatchers.IO) {
    // A blank model name is sent as null.
    api.createFrameClaim(
      identityRepository.getOrCreateDeviceId(),
      Build.MODEL.takeIf { it.isNotBlank() },
      currentVersionName()
    )
  }

  suspend fun status(ticket: CloudFrameClaimTicket): CloudFrameClaimStatus = withContext(Dispatchers.IO) {
    api.claimStatus(ticket.id, ticket.claimToken)
  }

  fun installationId(): String = identityRepository.getOrCreateDeviceId()

  /**
   * Returns null if the package lookup throws, so claim creation goes on without a version.
   */
  private fun currentVersionName(): String? {
    return try {
      appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
    } catch (_: Throwable) {
      null
    }
  }
}
