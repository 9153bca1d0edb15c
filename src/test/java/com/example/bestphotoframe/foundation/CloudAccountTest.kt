/*
 * Tests CloudAuthRepository against the local cloud server. Registration trims its inputs, records
 * a PHONE device and stores tokens that do not appear in plain text. A second registration and a
 * wrong password both fail. A fresh repository instance restores the session, and logout ends it
 * both locally and on the server. Other cases cover early refresh and sign-out when a refresh
 * token is rejected, and the base URL CloudApiEndpoint gives with and without the server. The key
 * store provider is installed before each test, and each test starts its own server.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.cloud.CloudApiClient
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudAccountTest {
    /**
     * Nullable because the endpoint test checks the URL before any server exists; stopServer
     * closes it only if one was started.
     */
    private var server: LocalCloudServer? = null
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun installKeyStore() {
        AndroidKeyStoreProvider.install()
    }

    @After
    fun stopServer() {
        server?.close()
    }

    /**
     * Runs the suspend block in its own runBlocking and returns what it threw; a block that
     * succeeds raises AssertionError, so an expected failure cannot pass unnoticed.
     */
    private fun failure(block: suspend () -> Unit): Throwable =
        runCatching { runBlocking { block() } }.exceptionOrNull() ?: throw AssertionError("expected a failure")

    @Test
    fun registerLoginRestoreAndLogout() = runBlocking {
        server = LocalCloudServer.install()
        val registered = CloudAuthRepository(context).registerPassword(" mum@family.example ", "secret-1", " 妈妈 ")
        assertEquals("mum@family.example", registered.session.user.email)
        assertEquals("妈妈", registered.session.user.displayName)
        assertEquals("PHONE", registered.device?.deviceType)
        // The tokens are stored wrapped, not in plain text.
        val prefs = context.getSharedPreferences("bpf_auth_session", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(prefs.contains(registered.session.accessToken))

        // The error is checked through the message, which contains the server's error code.
        assertTrue(failure { CloudAuthRepository(context).registerPassword("mum@family.example", "other", null) }
            .message!!.contains("email_already_registered"))
        assertTrue(failure { CloudAuthRepository(context).loginPassword("mum@family.example", "wrong") }
            .message!!.contains("invalid_credentials"))

        val loggedIn = CloudAuthRepository(context).loginPassword("mum@family.example", "secret-1")
        // Each login gets a new access token, different from the one issued at registration.
        assertNotEquals(registered.session.accessToken, loggedIn.session.accessToken)
        // A new repository instance reads the stored session, and it keeps the device recorded at
        // registration.
        val restored = CloudAuthRepository(context).restoreSession()
        assertEquals(loggedIn.session.user.id, restored?.session?.user?.id)
        assertEquals(registered.device?.id, restored?.device?.id)

        CloudAuthRepository(context).logout()
        assertNull(CloudAuthRepository(context).currentSession())
        // After logout, nothing is left to restore.
        assertNull(CloudAuthRepository(context).restoreSession())
        // The server ended the session too.
        assertEquals(401, (failure { CloudApiClient(server!!.baseUrl).me(loggedIn.session.accessToken) } as CloudApiException).statusCode)
    }

    @Test
    fun nearlyExpiredTokenIsRefreshedAndRejectedRefreshSignsOut() = runBlocking {
        // 30 s tokens are inside the 60 s early-refresh window, so every call refreshes first.
        server = LocalCloudServer.install(accessTtlSeconds = 30)
        val repository = CloudAuthRepository(context)
        val first = repository.registerPassword("dad@family.example", "secret-2", null).session
        // This call refreshed first, so the stored refresh token has already changed even though
        // me() itself succeeded.
        assertEquals("dad@family.example", repository.me().email)
        val second = repository.currentSession()!!
        assertNotEquals(first.refreshToken, second.refreshToken)

        // Another client uses the stored refresh token first, so ours is now rejected.
        CloudApiClient(CloudApiEndpoint.forContext(context)).refresh(second.refreshToken)
        // The superseded refresh token gets 401, and the repository then drops its session, so
        // currentSession() is null.
        assertEquals(401, (failure { repository.me() } as CloudApiException).statusCode)
        assertNull(repository.currentSession())
    }

    @Test
    fun endpointKeepsGivenUrlsWithoutTheSetting() {
        // Holds only while no server has been installed in this process. Without the property,
        // forContext gives the release URL; after install(), both forContext and redirect point at
        // the local server, and redirect keeps the path of the URL it is given.
        assertNull(System.getProperty(CloudApiEndpoint.LOCAL_SERVER_PROPERTY))
        assertEquals(CloudApiEndpoint.RELEASE_BASE_URL, CloudApiEndpoint.forContext(context))
        server = LocalCloudServer.install()
        assertEquals("${server!!.baseUrl}/downloads/update.json", CloudApiEndpoint.redirect("https://updates.example/downloads/update.json"))
        assertNotNull(CloudApiEndpoint.forContext(context).takeIf { it.startsWith("http://127.0.0.1:") })
    }
}
