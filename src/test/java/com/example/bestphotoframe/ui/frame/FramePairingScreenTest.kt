/*
 * Checks the frame's LAN pairing screen against a real phone-side pairing manager, with both sides
 * supplied by a LanSides object. The frame is started first and the screen must show its QR code
 * or its starting text. The phone then connects to the discovered frame, and the short code the
 * phone receives must appear on the frame screen. The frame's user confirms by tapping the button,
 * the phone confirms in code, and both sides must reach PAIRED. The frame must then trust the
 * phone's device id.
 */
package com.example.bestphotoframe.ui.frame

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bestphotoframe.foundation.LanSides
import com.example.bestphotoframe.foundation.await
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.pairing.LocalPairingQrCodec
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class FramePairingScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * One LanSides per test instance, closed in tearDown so the frame and phone started by a test
     * do not outlive it.
     */
    private val sides = LanSides()

    @After
    fun tearDown() = sides.close()

    @Test
    fun pairingScreenShowsItsQrThenTheCodeTheFrameConfirms() {
        sides.startFrame()
        // The QR carries the frame's site-local IPv4 address; a host without one shows the starting text.
        compose.waitFor(
            if (LocalPairingQrCodec.localIpv4() != null) hasContentDescription("局域网绑定二维码")
            else hasText("正在启动局域网服务", substring = true),
        )

        // The phone side is a second LanPairingManager built on sides.phone, so it holds separate
        // pairing state from the frame's manager.
        val phone = LanPairingManager(sides.phone)
        phone.connectToFrame(sides.discoverFrame())
        await("phone sees the code") { phone.state.value.status == PairingStatus.VERIFY_CODE }
        // sasCode is expected to be set once the status is VERIFY_CODE; the !! fails the test if
        // it is not.
        val code = phone.state.value.sasCode!!
        compose.waitFor(hasText(code))
        compose.runOnUiThread { saveScreenPng("frame-lan-pairing-code") }

        // Both sides must confirm: the frame through its on-screen button, the phone through
        // confirmCurrentPairing. Only then can sides.await see PAIRED.
        compose.onNodeWithText("数字一致，同意连接").performClick()
        phone.confirmCurrentPairing()
        sides.await(PairingStatus.PAIRED, phone)
        compose.waitFor(hasText("连接成功！现在可以从手机传送照片了。"))
        // Pairing counts only if the frame's manager now trusts the phone's device id, not just if
        // the success text is shown.
        assertTrue(sides.frame.pairingManager.isTrusted(sides.phoneDeviceId))
    }
}
