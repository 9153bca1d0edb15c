/*
 * Runs the LAN pairing handshake between the frame runtime and a phone-side LanPairingManager in
 * the same process. The phone uses PhoneContext, so its device id and trusted-device store are
 * kept apart from the frame's. In the accepted case both sides show the same six-digit code, both
 * confirm, and each stores a trust secret for the other; the two secrets must be byte-equal. In
 * the rejected case the frame declines and neither store gains an entry.
 */
package com.example.bestphotoframe.foundation

import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.pairing.PairingErrorCode
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanPairingTest {
    private val sides = LanSides()

    @After
    fun tearDown() = sides.close()

    @Test
    fun bothSidesShowOneSixDigitCodeAndStoreTheSameTrustSecret() {
        sides.startFrame()
        val phonePairing = LanPairingManager(sides.phone)
        phonePairing.connectToFrame(sides.discoverFrame())
        // Polls until both the phone and the frame report VERIFY_CODE, failing after the default
        // 15 s.
        sides.await(PairingStatus.VERIFY_CODE, phonePairing)
        val code = phonePairing.state.value.sasCode
        // The code must be exactly six digits, and the frame must show the same one.
        assertTrue(code!!.matches(Regex("\\d{6}")))
        assertEquals(code, sides.frame.pairingManager.state.value.sasCode)

        // Each side confirms separately; PAIRED is awaited only after both have confirmed.
        sides.frame.pairingManager.confirmCurrentPairing()
        phonePairing.confirmCurrentPairing()
        sides.await(PairingStatus.PAIRED, phonePairing)

        val phoneSecret = TrustedDeviceStore(sides.phone).loadTrustSecret(sides.frameDeviceId)
        assertNotNull(phoneSecret)
        // The phone looks up the frame's id and the frame looks up the phone's id;
        // assertArrayEquals compares the secret bytes.
        assertArrayEquals(phoneSecret, TrustedDeviceStore(sides.app).loadTrustSecret(sides.phoneDeviceId))
        // The phone's trusted list holds exactly the frame.
        assertEquals(listOf(sides.frameDeviceId), phonePairing.state.value.trustedDevices.map { it.deviceId })
    }

    @Test
    fun rejectedPairingStoresNoTrustOnEitherSide() {
        sides.startFrame()
        val phonePairing = LanPairingManager(sides.phone)
        phonePairing.connectToFrame(sides.discoverFrame())
        sides.await(PairingStatus.VERIFY_CODE, phonePairing)

        sides.frame.pairingManager.rejectCurrentPairing()
        // Only the phone's status is polled; the frame's status is checked right after.
        await("phone told of the rejection") { phonePairing.state.value.status == PairingStatus.REJECTED }

        // The phone records the cause as PEER_REJECTED.
        assertEquals(PairingErrorCode.PEER_REJECTED, phonePairing.state.value.errorCode)
        assertEquals(PairingStatus.REJECTED, sides.frame.pairingManager.state.value.status)
        assertTrue(TrustedDeviceStore(sides.phone).list().isEmpty())
        assertTrue(TrustedDeviceStore(sides.app).list().isEmpty())
    }
}
