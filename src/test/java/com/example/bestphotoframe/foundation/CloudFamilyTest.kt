/*
 * Tests creating, inviting to and joining a family through CloudFamilyRepository against the local
 * cloud server, with CloudAuthRepository supplying the signed-in account. One account creates a
 * family, which becomes the active one, and issues an invite whose 8-digit code is packed into a
 * QR payload. After logout, a second account on the same phone joins with that code, parsed back
 * and split by a dash, and then sees the same family. The other test expects a short code to be
 * refused with an error message and an unknown code with 404.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.family.FamilyInviteQrCodec
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudFamilyTest {
    private lateinit var server: LocalCloudServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        AndroidKeyStoreProvider.install()
        server = LocalCloudServer.install()
    }

    @After
    fun stopServer() {
        server.close()
    }

    @Test
    fun createInviteAndJoinByCodeFromSecondAccount() = runBlocking {
        val auth = CloudAuthRepository(context)
        val families = CloudFamilyRepository(context)
        auth.registerPassword("grandma@family.example", "secret-1", "奶奶")
        // The name comes back trimmed, the creator becomes OWNER, and the new family is selected
        // as the active one.
        val created = families.createFamilyAndSelect("  王家  ")
        assertEquals("王家", created.family.name)
        assertEquals("OWNER", created.family.role)
        assertEquals(created.family.id, families.activeFamilyId())
        val invite = families.createFamilyInvite()
        assertTrue(invite.code.matches(Regex("\\d{8}")))
        val qr = FamilyInviteQrCodec.build(invite.code)

        // The second account on this phone joins by the code scanned from the invite QR.
        auth.logout()
        // Logging out also clears the active family.
        assertEquals(null, families.activeFamilyId())
        auth.registerPassword("grandson@family.example", "secret-2", null)
        val code = FamilyInviteQrCodec.parse(qr)!!
        // A parsed code such as 12345678 is sent as 1234-5678, so joining must accept a code with
        // the dash in the middle.
        val joined = families.joinFamilyByCode("${code.take(4)}-${code.drop(4)}")
        assertEquals(created.family.id, joined.family.id)
        assertEquals("MEMBER", joined.family.role)
        assertEquals("PHONE", joined.phoneDevice.deviceType)
        assertEquals(created.family.id, families.activeFamilyId())
        val detail = families.getFamily(created.family.id)
        // The creator is listed first with her display name; the second account, registered
        // without a name, shows as null.
        assertEquals(listOf("奶奶", null), detail.members.map { it.displayName })
        assertEquals(1, families.listFamilies().single().deviceCount)
    }

    @Test
    fun badInviteCodesAreRefused() = runBlocking {
        CloudAuthRepository(context).registerPassword("aunt@family.example", "secret-3", null)
        val families = CloudFamilyRepository(context)
        // Seven digits are refused with family_invite_code_invalid, while a well-formed but
        // unknown code is answered with 404 by the server.
        val short = runCatching { families.joinFamilyByCode("1234567") }.exceptionOrNull()
        assertEquals("family_invite_code_invalid", short?.message)
        val unknown = runCatching { families.joinFamilyByCode("00000000") }.exceptionOrNull() as CloudApiException
        assertEquals(404, unknown.statusCode)
        // Neither failed join selects a family.
        assertEquals(null, families.activeFamilyId())
    }
}
