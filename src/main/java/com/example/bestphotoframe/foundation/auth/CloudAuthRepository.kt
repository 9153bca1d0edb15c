/*
 * Manages the phone's cloud account session. Password sign-up or login stores the returned token
 * pair, then registers this phone as a device, and a registration failure is reported in the
 * result without failing the sign-in. Calls that need a token get it through ensureFreshSession,
 * which refreshes when the access token expires within a minute. They retry once after a refresh
 * if the server answers 401. A 401 on refresh, or a logout, clears the stored session and family
 * selection, first moving phone trust to the previously active family. Every public method runs on
 * the IO dispatcher.
 */
package com.example.bestphotoframe.foundation.auth

import android.content.Context
import android.os.Build
import com.example.bestphotoframe.foundation.cloud.CloudApiClient
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.foundation.cloud.CloudAuthUser
import com.example.bestphotoframe.foundation.cloud.CloudDeviceSummary
import com.example.bestphotoframe.foundation.cloud.CloudTokenPair
import com.example.bestphotoframe.foundation.family.FamilySelectionStore
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CloudAuthRepository(
    context: Context,
    baseUrl: String = CloudApiEndpoint.forContext(context)
) {
    /**
     * The stores are built from the application context, so they do not keep a reference to the
     * Context that was passed in.
     */
    private val appContext = context.applicationContext
    private val api = CloudApiClient(baseUrl)
    private val sessionStore = AuthSessionStore(appContext)
    private val identityRepository = LocalDeviceIdentityRepository(appContext)
    private val familySelectionStore = FamilySelectionStore(appContext)
    private val trustedDeviceStore = TrustedDeviceStore(appContext)

    suspend fun registerPassword(email: String, password: String, displayName: String?): AuthBootstrapResult = withContext(Dispatchers.IO) {
        // The email is trimmed but the password is not, and a blank display name is sent as null.
        persistAndRegisterPhone(api.registerPassword(email.trim(), password, displayName?.trim()?.takeIf { it.isNotEmpty() }))
    }

    suspend fun loginPassword(email: String, password: String): AuthBootstrapResult = withContext(Dispatchers.IO) {
        persistAndRegisterPhone(api.loginPassword(email.trim(), password))
    }

    suspend fun currentSession(): StoredAuthSession? = withContext(Dispatchers.IO) {
        sessionStore.load()
    }

    suspend fun restoreSession(): AuthBootstrapResult? = withContext(Dispatchers.IO) {
        // Returns null when no session is stored, without making any network call.
        sessionStore.load() ?: return@withContext null
        val user = meVerified()
        // meVerified may refresh and save a new token pair, so the session is loaded again here
        // instead of reusing the first load.
        val updated = sessionStore.load()?.copy(user = user) ?: error("auth_session_missing")
        sessionStore.save(updated)
        // A device registration failure is captured in the result, so restoring the session still
        // succeeds.
        val registration = runCatching { registerPhoneDevice(updated) }
        AuthBootstrapResult(
            session = updated,
            device = registration.getOrNull(),
            deviceRegistrationError = registration.exceptionOrNull()?.message
        )
    }

    suspend fun refreshNow(): StoredAuthSession = withContext(Dispatchers.IO) {
        refreshStoredSession()
    }

    suspend fun me(): CloudAuthUser = withContext(Dispatchers.IO) {
        val current = ensureFreshSession()
        try {
            api.me(current.accessToken)
        } catch (exception: CloudApiException) {
            // Only a 401 leads to one refresh and retry; other errors, and a second 401, propagate
            // to the caller.
            if (exception.statusCode != 401) throw exception
            val refreshed = refreshStoredSession()
            api.me(refreshed.accessToken)
        }
    }

    suspend fun registerCurrentPhoneDevice(): CloudDeviceSummary = withContext(Dispatchers.IO) {
        val current = ensureFreshSession()
        try {
            registerPhoneDevice(current)
        } catch (exception: CloudApiException) {
            if (exception.statusCode != 401) throw exception
            val refreshed = refreshStoredSession()
            registerPhoneDevice(refreshed)
        }
    }

    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        val current = sessionStore.load()
        try {
            // Server logout failures are swallowed, and the finally block clears local
            // authorization anyway, so sign-out works offline or with no stored session.
            current?.let { runCatching { api.logout(it.accessToken) } }
        } finally {
            clearLocalAccountAuthorization()
        }
    }

    private fun persistAndRegisterPhone(pair: CloudTokenPair): AuthBootstrapResult {
        val stored = pair.toStoredSession()
        // The session is saved before device registration, so a registration failure still leaves
        // the user signed in.
        sessionStore.save(stored)
        val registration = runCatching { registerPhoneDevice(stored) }
        return AuthBootstrapResult(
            session = stored,
            device = registration.getOrNull(),
            deviceRegistrationError = registration.exceptionOrNull()?.message
        )
    }

    private fun ensureFreshSession(): StoredAuthSession {
        val current = sessionStore.load() ?: error("auth_session_missing")
        // For example, with expiry at 100_000 ms and a current time of 45_000, 45_000 + 60_000 >=
        // 100_000, so the token is refreshed early.
        return if (System.currentTimeMillis() + REFRESH_EARLY_MILLIS >= current.accessExpiresAtEpochMillis) {
            refreshStoredSession()
        } else {
            current
        }
    }

    private fun refreshStoredSession(): StoredAuthSession {
        val current = sessionStore.load() ?: error("auth_session_missing")
        val pair = try {
            api.refresh(current.refreshToken)
        } catch (exception: CloudApiException) {
            if (exception.statusCode == 401) {
                // A rejected refresh token ends the local account authorization.
                clearLocalAccountAuthorization()
            }
            // Other status codes leave the stored session in place, so a later call can try again.
            throw exception
        }
        val refreshed = pair.toStoredSession()
        sessionStore.save(refreshed)
        return refreshed
    }

    private fun meVerified(): CloudAuthUser {
        val current = ensureFreshSession()
        return try {
            api.me(current.accessToken)
        } catch (exception: CloudApiException) {
            if (exception.statusCode != 401) throw exception
            val refreshed = refreshStoredSession()
            api.me(refreshed.accessToken)
        }
    }

    private fun clearLocalAccountAuthorization() {
        val previousFamilyId = familySelectionStore.getActiveFamilyId()
            ?.takeIf { it.isNotBlank() }
        if (previousFamilyId != null) {
            // Migration must run before clear(), because the family id comes from the store that
            // is wiped next.
            trustedDeviceStore.migratePhoneTrustToFamily(previousFamilyId)
        }
        sessionStore.clear()
        familySelectionStore.clear()
    }

    private fun registerPhoneDevice(session: StoredAuthSession): CloudDeviceSummary =
        api.registerDevice(
            accessToken = session.accessToken,
            installationId = identityRepository.getOrCreateDeviceId(),
            deviceType = DEVICE_TYPE_PHONE,
            model = Build.MODEL,
            appVersion = currentVersionName()
        )

    private fun currentVersionName(): String? =
        runCatching {
            // If the lookup fails, the app version is sent as null instead of failing device
            // registration.
            appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        }.getOrNull()

    private fun CloudTokenPair.toStoredSession(): StoredAuthSession =
        StoredAuthSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            tokenType = tokenType,
            accessExpiresAtEpochMillis = System.currentTimeMillis() + expiresInSeconds * 1000L,
            user = user
        )

    companion object {
        private const val REFRESH_EARLY_MILLIS = 60_000L
        private const val DEVICE_TYPE_PHONE = "PHONE"
    }
}
