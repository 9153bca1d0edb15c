/*
 * Redeems a frame claim, given as a full token or a short code, into the user's active family
 * through the cloud claim API. It then marks the claimed device as trusted for that family, but
 * only if the device is a frame. Each redeem runs on the IO dispatcher and reads the active family
 * id first. It wraps the API call in authenticated, which refreshes the stored session shortly
 * before expiry and retries once after a 401. When a refresh is itself rejected with a 401, the
 * stored session and the family selection are both cleared.
 */
package com.example.bestphotoframe.foundation.frameclaim

import android.content.Context
import com.example.bestphotoframe.foundation.auth.AuthSessionStore
import com.example.bestphotoframe.foundation.auth.StoredAuthSession
import com.example.bestphotoframe.foundation.cloud.CloudApiClient
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.foundation.cloud.CloudTokenPair
import com.example.bestphotoframe.foundation.family.CloudFamilyDeviceSummary
import com.example.bestphotoframe.foundation.family.FamilySelectionStore
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PhoneFrameClaimRepository(
    context: Context,
    baseUrl: String = CloudApiEndpoint.forContext(context)
) {
    private val appContext = context.applicationContext
    private val authApi = CloudApiClient(baseUrl)
    private val claimApi = CloudFrameClaimApiClient(baseUrl)
    private val sessionStore = AuthSessionStore(appContext)
    private val selectionStore = FamilySelectionStore(appContext)
    private val trustedDeviceStore = TrustedDeviceStore(appContext)

    suspend fun redeemTokenToActiveFamily(
        claimToken: String,
        displayName: String
    ): CloudFamilyDeviceSummary = withContext(Dispatchers.IO) {
        // The family id is read before any network call, so a missing selection fails with
        // active_family_missing without contacting the server.
        val familyId = activeFamilyIdRequired()
        authenticated { session ->
            claimApi.redeemToken(
                accessToken = session.accessToken,
                familyId = familyId,
                claimToken = claimToken.trim(),
                displayName = displayName
            )
        }.also { claimedFrame -> promoteClaimedFrameTrust(claimedFrame, familyId) }
    }

    suspend fun redeemShortCodeToActiveFamily(
        shortCode: String,
        displayName: String
    ): CloudFamilyDeviceSummary = withContext(Dispatchers.IO) {
        val familyId = activeFamilyIdRequired()
        authenticated { session ->
            claimApi.redeemShortCode(
                accessToken = session.accessToken,
                familyId = familyId,
                shortCode = shortCode.trim(),
                displayName = displayName
            )
        }.also { claimedFrame -> promoteClaimedFrameTrust(claimedFrame, familyId) }
    }

    // Only frames become trusted devices of the family they were claimed into.
    private fun promoteClaimedFrameTrust(
        claimedFrame: CloudFamilyDeviceSummary,
        familyId: String
    ) {
        // The match ignores case, so "frame" also counts. Any other device type returns without
        // changing local trust.
        if (!claimedFrame.deviceType.equals(DEVICE_TYPE_FRAME, ignoreCase = true)) {
            return
        }
        trustedDeviceStore.promoteToFamily(claimedFrame.installationId, familyId)
    }

    private fun activeFamilyIdRequired(): String {
        return selectionStore.getActiveFamilyId()?.takeIf { it.isNotBlank() }
            ?: error("active_family_missing")
    }

    // Runs the call once more with a refreshed session if the server rejects the access token.
    private fun <T> authenticated(block: (StoredAuthSession) -> T): T {
        val session = ensureFreshSession()
        // Only a 401 causes a retry, and only one. If the retry throws, that exception propagates.
        // Other errors are rethrown unchanged.
        return try {
            block(session)
        } catch (error: CloudApiException) {
            if (error.statusCode != 401) throw error
            // refreshStoredSession reloads the session from the store rather than reusing session.
            block(refreshStoredSession())
        }
    }

    private fun ensureFreshSession(): StoredAuthSession {
        val session = sessionStore.load() ?: error("auth_session_missing")
        // A session within 60 s of expiry is refreshed. With expiry at 1,000,000 ms and now at
        // 950,000, the sum is 1,010,000 ≥ 1,000,000, so it refreshes. With now at 930,000, the sum
        // is 990,000, so the session is kept.
        val refreshSoon = System.currentTimeMillis() + REFRESH_EARLY_MILLIS >=
            session.accessExpiresAtEpochMillis
        return if (refreshSoon) refreshStoredSession() else session
    }

    // A rejected refresh token signs the user out locally.
    private fun refreshStoredSession(): StoredAuthSession {
        val current = sessionStore.load() ?: error("auth_session_missing")
        return try {
            // The new pair is saved before it is returned, so later loads see the refreshed
            // tokens.
            authApi.refresh(current.refreshToken).toStoredSession().also(sessionStore::save)
        } catch (error: CloudApiException) {
            // Only a 401 clears local state; other errors keep the stored session. Both cases
            // rethrow.
            if (error.statusCode == 401) {
                sessionStore.clear()
                selectionStore.clear()
            }
            throw error
        }
    }

    private fun CloudTokenPair.toStoredSession(): StoredAuthSession {
        return StoredAuthSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenType = tokenType,
            accessExpiresAtEpochMillis =
                System.currentTimeMillis() + expiresInSeconds * 1_000L,
            user = user
        )
    }

    companion object {
        private const val DEVICE_TYPE_FRAME = "FRAME"
        private const val REFRESH_EARLY_MILLIS = 60_000L
    }
}
