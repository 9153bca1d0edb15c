/*
 * Exercises the frame side of family membership against LocalCloudServer, with the keystore stub
 * installed first. Each test takes a family id from phoneWithFamily. It then either runs the claim
 * screen and answers it from the phone claim screen, or binds the frame through claimFrame and
 * opens FrameFamilyStatusActivity in its bound or unbound state. Codes shown on screen are scraped
 * by eightDigits and fed back into the phone or cloud repositories. Each test therefore links what
 * the frame displays to what the server accepts.
 */
package com.example.bestphotoframe.ui.frame

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.frameclaim.ClaimQrCodec
import com.example.bestphotoframe.foundation.frameclaim.FrameClaimRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleRepository
import com.example.bestphotoframe.foundation.frameclaim.PhoneFrameClaimRepository
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.ui.phone.PhoneFrameClaimActivity
import com.example.bestphotoframe.ui.phone.phoneWithFamily
import com.example.bestphotoframe.ui.saveScreenPng
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class FrameFamilyStatusTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: LocalCloudServer

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        server = LocalCloudServer.install()
    }

    @After
    fun tearDown() = server.close()

    // The frame's claim redeemed by the phone and accepted by the frame.
    private fun claimFrame() = runBlocking {
        val claims = FrameClaimRepository(app)
        // The same ticket is used twice: its shortCode is redeemed by the phone, and then
        // status(ticket) reads that claim back so the frame can accept it.
        val ticket = claims.createClaim()
        PhoneFrameClaimRepository(app).redeemShortCodeToActiveFamily(ticket.shortCode, "客厅相框")
        FrameLifecycleRepository(app).acceptClaimedStatus(claims.status(ticket))
    }

    private fun ComposeTestRule.waitForText(text: String) =
        waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeTestRule.eightDigits(prefix: String): String {
        // The regex is anchored at both ends around an escaped prefix, so only a text that is
        // exactly the prefix followed by eight digits matches; with an empty prefix, the whole
        // text must be eight digits.
        val regex = Regex("^" + Regex.escape(prefix) + "(\\d{8})$")
        // The description only shows in failure messages; matching checks every text value a node
        // holds.
        val matcher = SemanticsMatcher("text $prefix########") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { regex.matches(it.text) } == true
        }
        waitUntil(15_000) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        val node = onAllNodes(matcher).fetchSemanticsNodes().first()
        // A node can hold several texts, so the matching one is picked again before group 1 is
        // taken; for example, prefix 认领码： and text 认领码：12345678 give 12345678.
        val text = node.config[SemanticsProperties.Text].first { regex.matches(it.text) }.text
        return regex.find(text)!!.groupValues[1]
    }

    @Test
    fun claimScreenShowsACodeThatAPhoneScansAndAnswersTheRecoveryScreen() {
        val familyId = phoneWithFamily("mum@example.com", "王家")
        val intent = Intent(app, FrameClaimActivity::class.java)
            .putExtra(FrameClaimActivity.EXTRA_EXPECTED_FAMILY_ID, familyId)
        ActivityScenario.launchActivityForResult<FrameClaimActivity>(intent).use { frame ->
            val code = compose.eightDigits("认领码：")
            compose.waitForIdle()
            compose.runOnUiThread { saveScreenPng("frame-cloud-claim") }

            // The phone's scanner hands back what the frame's QR carries.
            ActivityScenario.launch(PhoneFrameClaimActivity::class.java).use { phone ->
                compose.waitForIdle()
                // nextStartedActivityForResult is the scan request the phone screen made. Replying
                // to it with RESULT_OK and the QR text built from the code and family id completes
                // the scan without a camera.
                phone.onActivity { activity ->
                    val scan = shadowOf(activity).nextStartedActivityForResult
                    val qr = ClaimQrCodec.buildShortCode(code, familyId)
                    shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", qr))
                }
                compose.waitForText("相框已加入家庭")
            }
            // The frame reads the claim's status every 2 seconds of its clock.
            val end = System.currentTimeMillis() + 15_000
            // Each pass moves the Compose clock 500 ms and sleeps 50 ms of real time, so a 2 s
            // status read comes due every fourth pass. The loop ends when the frame activity is
            // destroyed or after 15 s of real time.
            while (frame.state != Lifecycle.State.DESTROYED && System.currentTimeMillis() < end) {
                compose.mainClock.advanceTimeBy(500)
                Thread.sleep(50)
            }
            // The result is checked only after the loop, so a frame that never finished fails
            // here.
            assertEquals(Activity.RESULT_OK, frame.result.resultCode)
        }
        val state = FrameLifecycleRepository(app).localState()!!
        // Status and family id are compared as one pair, so a failure message shows both.
        assertEquals("BOUND" to familyId, state.status to state.familyId)
    }

    @Test
    fun boundFrameShowsItsFamilyAndAnInviteThatASecondAccountJoins() {
        val familyId = phoneWithFamily("mum@example.com", "王家")
        claimFrame()
        ActivityScenario.launch(FrameFamilyStatusActivity::class.java).use {
            compose.waitForText("这台相框已加入家庭“王家”")
            compose.onNodeWithText("邀请家人").performClick()
            compose.waitUntil(15_000) {
                compose.onAllNodesWithContentDescription("家庭邀请二维码").fetchSemanticsNodes().isNotEmpty()
            }
            // The invite code has no label, so the empty prefix matches a text of exactly eight
            // digits.
            val code = compose.eightDigits("")
            compose.waitForIdle()
            compose.runOnUiThread { saveScreenPng("frame-family-status-bound") }

            val joined = runBlocking {
                // A second account is registered before the join, so the invite code is redeemed
                // for an account other than the one from phoneWithFamily.
                CloudAuthRepository(app).registerPassword("son@example.com", "secret-pass-2", null)
                CloudFamilyRepository(app).joinFamilyByCode(code).family
            }
            // Joining with the code the frame showed must land in the same family, by id and by
            // name.
            assertEquals(familyId to "王家", joined.id to joined.name)
        }
    }

    @Test
    fun frameTheFamilyRemovedShowsTheBreakAndLeadsToClaiming() {
        val familyId = phoneWithFamily("mum@example.com", "王家")
        claimFrame()
        val deviceId = FrameLifecycleRepository(app).localState()!!.deviceId
        // The device is removed from the family after the frame was bound, so the status screen
        // opens into its unbound state.
        runBlocking { CloudFamilyRepository(app).unbindDeviceFromFamily(familyId, deviceId) }
        ActivityScenario.launch(FrameFamilyStatusActivity::class.java).use { scenario ->
            compose.waitForText("这台相框与家庭“王家”的连接已断开")
            compose.waitForIdle()
            compose.runOnUiThread { saveScreenPng("frame-family-status-unbound") }
            compose.onNodeWithText("重新连接").performClick()
            // The reconnect action must start the claim screen again.
            scenario.onActivity {
                assertEquals(FrameClaimActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className)
            }
        }
    }
}
