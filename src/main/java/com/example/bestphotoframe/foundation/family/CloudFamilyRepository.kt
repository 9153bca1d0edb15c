/*
 * Wraps the family cloud API for the phone app. Each public suspend call moves to the IO
 * dispatcher, gets a stored session through authenticated, and passes its access token to the
 * family or auth client. A token within a minute of expiry is refreshed first, and a 401 triggers
 * one refresh and retry. Creating, joining or selecting a family all end in bindCurrentPhone,
 * which registers this phone, binds it to the family, checks the binding and only then saves the
 * family as active. A refresh rejected with 401 clears both the session and the family selection.
 */
package com.example.bestphotoframe.foundation.family

import android.content.Context
import android.os.Build
import com.example.bestphotoframe.foundation.auth.AuthSessionStore
import com.example.bestphotoframe.foundation.auth.StoredAuthSession
import com.example.bestphotoframe.foundation.cloud.CloudApiClient
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.foundation.cloud.CloudDeviceSummary
import com.example.bestphotoframe.foundation.cloud.CloudTokenPair
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CloudFamilyRepository(
    context: Context,
    baseUrl: String = CloudApiEndpoint.forContext(context)
) {
    private val appContext = context.applicationContext
    private val authApi = CloudApiClient(baseUrl)
    private val familyApi = CloudFamilyApiClient(baseUrl)
    private val sessionStore = AuthSessionStore(appContext)
    private val selectionStore = FamilySelectionStore(appContext)
    private val identityRepository = LocalDeviceIdentityRepository(appContext)

    suspend fun listFamilies(): List<CloudFamilySummary> = withContext(Dispatchers.IO) {
        authenticated { session -> familyApi.listFamilies(session.accessToken) }
    }

    suspend fun getFamily(familyId: String): CloudFamilyDetail = withContext(Dispatchers.IO) {
        // require throws IllegalArgumentException carrying this key before any network call is
        // made.
        require(familyId.isNotBlank()) { "active_family_missing" }
        authenticated { session ->
            familyApi.getFamily(session.accessToken, familyId)
        }
    }

    suspend fun createFamilyInvite(): CloudFamilyInvite = withContext(Dispatchers.IO) {
        // The target family comes from the saved selection, not a parameter; with nothing
        // selected, checkNotNull throws IllegalStateException.
        val familyId = checkNotNull(activeFamilyId()) { "active_family_missing" }
        authenticated { session -> familyApi.createFamilyInvite(session.accessToken, familyId) }
    }

    suspend fun joinFamilyByCode(code: String): FamilySelectionResult = withContext(Dispatchers.IO) {
        // Non-digits are dropped, so "1234-5678" becomes "12345678" and passes, while "1234 567"
        // keeps 7 digits and fails.
        val normalizedCode = code.filter(Char::isDigit)
        require(normalizedCode.length == 8) { "family_invite_code_invalid" }
        authenticated { session ->
            val family = familyApi.joinFamily(session.accessToken, normalizedCode)
            // Join and bind share one authenticated block, so a 401 during binding reruns the join
            // as well.
            bindCurrentPhone(session, family)
        }
    }

    suspend fun createFamilyAndSelect(name: String): FamilySelectionResult = withContext(Dispatchers.IO) {
        val normalizedName = name.trim()
        require(normalizedName.isNotEmpty()) { "family_name_required" }
        authenticated { session ->
            val family = familyApi.createFamily(session.accessToken, normalizedName)
            bindCurrentPhone(session, family)
        }
    }

    suspend fun selectFamilyAndBindCurrentPhone(family: CloudFamilySummary): FamilySelectionResult = withContext(Dispatchers.IO) {
        authenticated { session -> bindCurrentPhone(session, family) }
    }

    suspend fun listFamilyDevices(familyId: String): List<CloudFamilyDeviceSummary> = withContext(Dispatchers.IO) {
        authenticated { session -> familyApi.listFamilyDevices(session.accessToken, familyId) }
    }

    suspend fun unbindDeviceFromFamily(familyId: String, deviceId: String) {
        withContext(Dispatchers.IO) {
            require(familyId.isNotBlank()) { "active_family_missing" }
            require(deviceId.isNotBlank()) { "family_device_missing" }
            authenticated { session ->
                familyApi.unbindDeviceFromFamily(session.accessToken, familyId, deviceId)
                // Makes the block's type Unit whatever the unbind call returns.
                Unit
            }
        }
    }

    fun activeFamilyId(): String? = selectionStore.getActiveFamilyId()

    fun clearSelection() {
        selectionStore.clear()
    }

    private fun bindCurrentPhone(
        session: StoredAuthSession,
        family: CloudFamilySummary
    ): FamilySelectionResult {
        // The phone is registered again on every bind, always under the same persistent
        // installation id.
        val phoneDevice = registerCurrentPhone(session)
        val binding = familyApi.bindDeviceToFamily(
            accessToken = session.accessToken,
            familyId = family.id,
            deviceId = phoneDevice.id,
            displayName = Build.MODEL.ifBlank { null }
        )
        // These checks confirm the server bound this installation as a phone. A failure throws
        // IllegalStateException before setActiveFamilyId runs, so the earlier selection stays.
        check(binding.installationId == identityRepository.getOrCreateDeviceId()) {
            "family_phone_installation_mismatch"
        }
        check(binding.deviceType == DEVICE_TYPE_PHONE) {
            "family_phone_type_mismatch"
        }
        // Saved last, so a failed registration, binding or check never leaves a new active family.
        selectionStore.setActiveFamilyId(family.id)
        return FamilySelectionResult(family, binding)
    }

    private fun registerCurrentPhone(session: StoredAuthSession): CloudDeviceSummary {
        return authApi.registerDevice(
            accessToken = session.accessToken,
            installationId = identityRepository.getOrCreateDeviceId(),
            deviceType = DEVICE_TYPE_PHONE,
            model = Build.MODEL,
            appVersion = currentVersionName()
        )
    }

    // Runs the block with a fresh session; on 401 refreshes the tokens once and retries.
    private fun <T> authenticated(block: (StoredAuthSession) -> T): T {
        val initialSession = ensureFreshSession()
        return try {
            block(initialSession)
        } catch (error: CloudApiException) {
            // Any other status, and any other exception type, propagates without a retry. A 401
            // from the retried block is not caught.
            if (error.statusCode != HttpURLConnection.HTTP_UNAUTHORIZED) throw error
            block(refreshStoredSession())
        }
    }

    private fun ensureFreshSession(): StoredAuthSession {
        val current = sessionStore.load()
            ?: error("auth_session_missing")
        // With expiry at T, the stored session is reused only while now < T - 60000. A token with
        // 30 s left is refreshed now.
        if (System.currentTimeMillis() + REFRESH_EARLY_MILLIS < current.accessExpiresAtEpochMillis) {
            return current
        }
        return refreshStoredSession()
    }

    private fun refreshStoredSession(): StoredAuthSession {
        // Reloads from the store instead of taking a session argument, so the latest saved refresh
        // token is always used.
        val current = sessionStore.load()
            ?: error("auth_session_missing")
        val pair = try {
            authApi.refresh(current.refreshToken)
        } catch (error: CloudApiException) {
            // Only a 401 wipes the stores. Network or other errors leave the session for a later
            // attempt.
            if (error.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                sessionStore.clear()
                selectionStore.clear()
            }
            throw error
        }
        // Saved before returning, so later loads see the new tokens.
        return pair.toStoredSession().also(sessionStore::save)
    }

    private fun CloudTokenPair.toStoredSession(): StoredAuthSession {
        return StoredAuthSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenType = tokenType,
            accessExpiresAtEpochMillis = System.currentTimeMillis() + expiresInSeconds * 1000L,
            user = user
        )
    }

    private fun currentVersionName(): String? {
        return runCatching {
            // Any lookup failure becomes null, and registration then sends no app version.
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull()
    }

    companion object {
        /**
         * Sent as the device type at registration and required back in the binding result.
         */
        private const val DEVICE_TYPE_PHONE = "PHONE"

        // Refresh the access token this long before it expires.
        private const val REFRESH_EARLY_MILLIS = 60_000L
    }
}
