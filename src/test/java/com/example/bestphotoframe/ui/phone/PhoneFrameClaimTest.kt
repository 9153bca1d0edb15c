package com.example.bestphotoframe.ui.phone

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.bestphotoframe.foundation.await
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import com.example.bestphotoframe.foundation.pairing.LocalPairingQrCodec
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import com.google.zxing.client.android.Intents
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneFrameClaimTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val frame = FrameSide()

    @After
    fun tearDown() = frame.close()

    /** The camera's scan comes back as the activity result, carrying the frame's QR with 127.0.0.1 as its address. */
    private fun scan(scenario: ActivityScenario<PhoneFrameClaimActivity>, contents: String) {
        // Idling first makes sure the screen has already started its scan request, which the
        // shadow then reports.
        rule.waitForIdle()
        scenario.onActivity {
            // receiveResult is given the original request intent so the result is delivered to
            // that request.
            val scanIntent = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(scanIntent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
        }
    }

    /** Opens the screen and scans the started frame's QR, up to the code to compare. */
    private fun scanTheStartedFrame(): ActivityScenario<PhoneFrameClaimActivity> {
        frame.start()
        val scenario = ActivityScenario.launch(PhoneFrameClaimActivity::class.java)
        // The port is known only once the frame's pairing manager is listening after start.
        val port = frame.runtime.pairingManager.state.value.listeningPort!!
        scan(scenario, LocalPairingQrCodec.build("127.0.0.1", port, frame.deviceId))
        // The confirm button appearing means the code to compare is on screen.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("数字一致，确认连接").fetchSemanticsNodes().isNotEmpty() }
        return scenario
    }

    @Test
    fun scannedFrameIsPairedWhenBothSidesConfirmTheSameCode() {
        val scenario = scanTheStartedFrame()
        // The code the frame computed must be on the phone's screen, which shows both sides
        // derived the same one.
        val code = frame.runtime.pairingManager.state.value.sasCode!!
        rule.onNodeWithText(code).assertExists()
        rule.waitForIdle()
        saveScreenPng("phone_frame_claim_code")
        rule.onNodeWithText("数字一致，确认连接").performClick()
        // The phone's confirm alone only reaches the waiting state, and the frame's confirm
        // completes the pairing.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("本机已确认，等待 Pad 确认…").fetchSemanticsNodes().isNotEmpty() }
        frame.runtime.pairingManager.confirmCurrentPairing()

        rule.waitUntil(10_000) { rule.onAllNodesWithText("相框绑定成功！").fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        saveScreenPng("phone_frame_claim_paired")
        // Trust is stored both ways: the phone keeps a secret for the frame's id, and the frame
        // keeps one for the phone's id.
        val phoneId = LocalDeviceIdentityRepository(frame.app).getOrCreateDeviceId()
        assertNotNull(TrustedDeviceStore(frame.app).loadTrustSecret(frame.deviceId))
        assertNotNull(TrustedDeviceStore(frame.context).loadTrustSecret(phoneId))
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        // The done button finishes the screen.
        rule.onNodeWithText("完成，去传照片").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun rejectedCodeLeavesNoTrustAndAForeignQrIsRefused() {
        frame.start()
        val scenario = ActivityScenario.launch(PhoneFrameClaimActivity::class.java)
        scan(scenario, "https://example.com/not-a-frame")
        rule.onNodeWithText("不是有效的相框连接二维码").assertExists()

        // Rescanning starts a new scan request, which scan answers.
        rule.onNodeWithText("扫描相框二维码").performClick()
        val port = frame.runtime.pairingManager.state.value.listeningPort!!
        scan(scenario, LocalPairingQrCodec.build("127.0.0.1", port, frame.deviceId))
        rule.waitUntil(10_000) { rule.onAllNodesWithText("取消本次连接").fetchSemanticsNodes().isNotEmpty() }
        // Cancelling on the phone must reach the frame as REJECTED and leave neither store with
        // any trusted device.
        rule.onNodeWithText("取消本次连接").performClick()

        rule.waitUntil(10_000) { rule.onAllNodesWithText("重新扫码").fetchSemanticsNodes().isNotEmpty() }
        await("frame told of the rejection") { frame.runtime.pairingManager.state.value.status == PairingStatus.REJECTED }
        assertTrue(TrustedDeviceStore(frame.app).list().isEmpty())
        assertEquals(emptyList<Any>(), TrustedDeviceStore(frame.context).list())
    }

    @Test
    fun leavingThePairingScreenEndsTheSessionOnTheFrame() {
        val scenario = scanTheStartedFrame()
        // Closing destroys the screen mid-session, and the frame must end in ERROR.
        scenario.close()
        await("frame told the phone left") { frame.runtime.pairingManager.state.value.status == PairingStatus.ERROR }
    }
}
