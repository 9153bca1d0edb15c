/*
 * Runs a frame claim end to end in one process. The frame side creates a claim ticket and polls
 * its status. The phone side registers an account, creates and selects a family, and redeems the
 * ticket. The frame's lifecycle repository then accepts the claimed status and follows later
 * binding changes. Both sides use the same Robolectric Application context. Before each test an
 * AndroidKeyStoreProvider and a LocalCloudServer are installed, and the server is closed
 * afterwards. The second test checks that a claim checked against another family's id leaves no
 * local lifecycle state.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.frameclaim.ClaimQrCodec
import com.example.bestphotoframe.foundation.frameclaim.FrameClaimRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleRepository
import com.example.bestphotoframe.foundation.frameclaim.PhoneFrameClaimRepository
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FrameClaimTest {
    private lateinit var server: LocalCloudServer
    /**
     * A getter, so each access asks Robolectric for the current Application instead of keeping a
     * value captured when the test object was built.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        AndroidKeyStoreProvider.install()
        // The installed server is kept in the lateinit field so that stopServer, which runs after
        // every test, closes the one this test started.
        server = LocalCloudServer.install()
    }

    @After
    fun stopServer() {
        server.close()
    }

    @Test
    fun claimRedeemedByShortCodeBindsTheFrame() = runBlocking {
        // Frame side: a claim ticket shown as a QR.
        val frameClaims = FrameClaimRepository(context)
        val ticket = frameClaims.createClaim()
        // The QR payload carries only the short code, and the phone side reads it back with
        // ClaimQrCodec.parse, so the codec is round-tripped here as well.
        val qr = ClaimQrCodec.buildShortCode(ticket.shortCode)
        // Until a phone redeems it, the ticket reads PENDING.
        assertEquals("PENDING", frameClaims.status(ticket).status)

        // Phone side: signed in with an active family, redeems the scanned short code.
        CloudAuthRepository(context).registerPassword("mum@family.example", "secret-1", null)
        val family = CloudFamilyRepository(context).createFamilyAndSelect("王家").family
        val frame = PhoneFrameClaimRepository(context)
            .redeemShortCodeToActiveFamily(ClaimQrCodec.parse(qr)!!.shortCode!!, "客厅相框")
        assertEquals("FRAME", frame.deviceType)
        // The bound device is the frame's own installation, as the frame-side repository reports
        // it.
        assertEquals(frameClaims.installationId(), frame.installationId)
        // A second redemption of the same short code must fail. If it succeeded, the null result
        // would fail the cast; an exception of any other type fails the cast too.
        val again = runCatching {
            PhoneFrameClaimRepository(context).redeemShortCodeToActiveFamily(ticket.shortCode, "客厅相框")
        }.exceptionOrNull() as CloudApiException
        // 409 is HTTP Conflict, expected for a ticket that is already claimed.
        assertEquals(409, again.statusCode)

        // Frame side again: the claimed status is accepted and the lifecycle reads BOUND.
        val lifecycle = FrameLifecycleRepository(context)
        val claimed = frameClaims.status(ticket)
        assertEquals("CLAIMED", claimed.status)
        // expectedFamilyId ties acceptance to the family the phone created; the second test shows
        // that another id is refused.
        lifecycle.acceptClaimedStatus(claimed, expectedFamilyId = family.id)
        val refreshed = lifecycle.refresh()!!
        assertEquals("BOUND", refreshed.status)
        assertEquals(family.id, refreshed.familyId)
        assertEquals("王家", refreshed.familyName)
        // While the frame is bound, an invite can be created, and it names the bound family.
        assertEquals(family.id, lifecycle.createFamilyInvite().familyId)

        // Removed from the family: UNBOUND, and the old family name is kept for the screen.
        CloudFamilyRepository(context).unbindDeviceFromFamily(family.id, frame.deviceId)
        // refresh() picks up the removal the phone made through the family repository.
        val unbound = lifecycle.refresh()!!
        assertEquals("UNBOUND", unbound.status)
        assertNull(unbound.familyId)
        assertEquals("王家", unbound.familyName)
        // Once the frame is unbound, creating an invite throws with the message frame_not_bound.
        assertEquals("frame_not_bound", runCatching { lifecycle.createFamilyInvite() }.exceptionOrNull()?.message)
    }

    @Test
    fun claimForAnotherFamilyIsNotStored() = runBlocking {
        val frameClaims = FrameClaimRepository(context)
        val ticket = frameClaims.createClaim()
        CloudAuthRepository(context).registerPassword("dad@family.example", "secret-2", null)
        CloudFamilyRepository(context).createFamilyAndSelect("李家")
        // Redeemed with the full claim token instead of the short code.
        PhoneFrameClaimRepository(context).redeemTokenToActiveFamily(ticket.claimToken, "卧室相框")
        val lifecycle = FrameLifecycleRepository(context)
        // The ticket is CLAIMED for the family just created, but the frame expects another id, so
        // acceptance throws frame_recovery_family_mismatch.
        val error = runCatching { lifecycle.acceptClaimedStatus(frameClaims.status(ticket), expectedFamilyId = "other-family") }
        assertEquals("frame_recovery_family_mismatch", error.exceptionOrNull()?.message)
        // The refused claim stores nothing: localState() stays null.
        assertNull(lifecycle.localState())
    }
}
