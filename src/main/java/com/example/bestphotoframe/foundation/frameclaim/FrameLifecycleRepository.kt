/*
 * Keeps this frame's local binding to a cloud family in step with the cloud claim service. A
 * claimed status is checked and saved as a BOUND lifecycle state. Later refreshes read that saved
 * state back, query the cloud with its token, check identity and save the result. Every save or
 * clear is followed by a storage mirror refresh request, and a non-blank family ID on a bound
 * frame also triggers trust migration. Invites can only be created while the stored state is
 * BOUND.
 */
package com.example.bestphotoframe.foundation.frameclaim

import android.content.Context
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FrameLifecycleRepository(
    context: Context,
    baseUrl: String = CloudApiEndpoint.forContext(context),
) {
    private val appContext = context.applicationContext
    private val api = CloudFrameClaimApiClient(baseUrl)
    private val store = FrameLifecycleStore(appContext)
    private val identityRepository = LocalDeviceIdentityRepository(appContext)
    private val trustedDeviceStore = TrustedDeviceStore(appContext)

    fun localState(): FrameLifecycleState? = store.read()

    suspend fun acceptClaimedStatus(
        status: CloudFrameClaimStatus,
        expectedFamilyId: String? = null,
    ): Unit = withContext(Dispatchers.IO) {
        // Only a CLAIMED status, in any letter case, is accepted; any other status fails before
        // anything is written.
        if (!status.status.equals("CLAIMED", ignoreCase = true)) {
            throw IllegalArgumentException("frame_claim_not_claimed")
        }
        // A blank or whitespace-only expected ID counts as no expectation, so the family check is
        // skipped.
        val expectedFamily = expectedFamilyId?.trim()?.takeIf { it.isNotEmpty() }
        if (expectedFamily != null && status.familyId != expectedFamily) {
            throw IllegalStateException("frame_recovery_family_mismatch")
        }
        // Tokens shorter than 32 characters are treated as missing.
        val token = status.lifecycleToken?.takeIf { it.length >= 32 }
            ?: throw IllegalStateException("frame_lifecycle_token_missing")
        val deviceId = status.deviceId?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("frame_lifecycle_device_missing")
        val lifecycleState = FrameLifecycleState(
            lifecycleToken = token,
            deviceId = deviceId,
            familyId = status.familyId,
            familyName = status.familyName,
            status = "BOUND",
        )
        // The state is saved before trust migration, so the binding is kept even if migration then
        // throws.
        store.save(lifecycleState)
        status.familyId
            ?.takeIf { it.isNotBlank() }
            ?.let(trustedDeviceStore::migrateFrameTrustToFamily)
        FrameStorageMirror.requestRefresh(appContext)
    }

    suspend fun refresh(): FrameLifecycleState? = withContext(Dispatchers.IO) {
        // With no saved state there is no token to query, so null is returned without a network
        // call.
        val current = store.read() ?: return@withContext null
        val status = try {
            api.frameLifecycleStatus(current.lifecycleToken)
        } catch (exception: CloudApiException) {
            // A 404 clears local state and returns null; other API errors propagate and leave the
            // stored state unchanged.
            if (exception.statusCode == 404) {
                store.clear()
                return@withContext null
            }
            throw exception
        }
        val localDeviceId = identityRepository.getOrCreateDeviceId()
        // Both checks run before saving, so a mismatch leaves the stored state untouched.
        if (status.installationId != localDeviceId) {
            throw IllegalStateException("frame_lifecycle_installation_mismatch")
        }
        if (status.deviceId != current.deviceId) {
            throw IllegalStateException("frame_lifecycle_device_mismatch")
        }
        // The token is kept from the stored state. A null familyName keeps the old name, but
        // familyId is taken as sent, so a null value clears it. The status is uppercased, so
        // "bound" is stored as "BOUND".
        val next = FrameLifecycleState(
            lifecycleToken = current.lifecycleToken,
            deviceId = status.deviceId,
            familyId = status.familyId,
            familyName = status.familyName ?: current.familyName,
            status = status.status.uppercase(),
        )
        store.save(next)
        // Trust migrates only when the refreshed status is BOUND and a non-blank family ID is
        // present.
        if (next.status.equals("BOUND", ignoreCase = true)) {
            next.familyId?.takeIf { it.isNotBlank() }?.let(trustedDeviceStore::migrateFrameTrustToFamily)
        }
        FrameStorageMirror.requestRefresh(appContext)
        next
    }

    suspend fun createFamilyInvite(): CloudFrameFamilyInvite = withContext(Dispatchers.IO) {
        val state = store.read()
            ?: throw IllegalStateException("frame_lifecycle_missing")
        if (!state.status.equals("BOUND", ignoreCase = true)) {
            throw IllegalStateException("frame_not_bound")
        }
        api.createFamilyInviteFromFrame(state.lifecycleToken)
    }

    fun clearLocalState() {
        store.clear()
        FrameStorageMirror.requestRefresh(appContext)
    }
}
