/*
 * Runs the phone's cloud family flows against a LocalCloudServer. The tests cover creating a
 * family from the MINE tab, reading its eight-digit invite code off the screen and joining with it
 * from a second account on the same phone. They also cover refusing a foreign QR and an unissued
 * code, and an owner removing a claimed frame. Accounts are registered directly through
 * CloudAuthRepository rather than through the form, so each screen opens already signed in. The
 * top-level phoneWithFamily helper does the same and also creates and selects a family, returning
 * its id.
 */
package com.example.bestphotoframe.ui.phone

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameClaimRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleRepository
import com.example.bestphotoframe.foundation.frameclaim.PhoneFrameClaimRepository
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.ui.ActivityRun
import com.google.zxing.client.android.Intents
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PhoneCloudFamilyTest {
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

    private val run by lazy { ActivityRun(compose) }

    private fun text(id: Int) = app.getString(id)

    /**
     * Matches by substring with a 15 s limit, so an error line still matches when it sits inside a
     * longer text node.
     */
    private fun ComposeTestRule.waitForText(text: String) =
        waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Any failure of the scroll is ignored and the click is made anyway, then settle runs after
     * it.
     */
    private fun press(label: Int) {
        val button = compose.onNode(hasText(text(label)) and hasClickAction())
        runCatching { button.performScrollTo() }
        button.performClick()
        run.settle()
    }

    @Test
    fun familyIsCreatedAndInvitedFromTheMineTabAndJoinedByASecondAccount() {
        // Registered before the activity starts, so the MINE tab opens signed in as this account.
        runBlocking { CloudAuthRepository(app).registerPassword("mum@example.com", "secret-pass-1", null) }
        run.start(Intent(app, PhoneAccountActivity::class.java))
        run.click(text(R.string.bpf_c4e_family_manage_title))
        val chooser = run.follow()
        compose.onNode(hasSetTextAction() and hasText(text(R.string.bpf_c4e_family_name))).performTextInput("王家")
        run.click(text(R.string.bpf_c4e_create_and_use))
        // Creating the family starts the family home and finishes the chooser, and the active id
        // is kept to compare with the one the joiner ends up with.
        assertEquals(PhoneFamilyHomeActivity::class.java.name, run.nextStarted().component?.className)
        assertTrue(chooser.isFinishing)
        val familyId = CloudFamilyRepository(app).activeFamilyId()!!

        run.click(text(R.string.bpf_c4e_frame_invite_action))
        val invite = run.follow()
        // Matches any node whose text is exactly eight digits, so the invite code is read without
        // knowing its label, and the wait allows for the server round trip.
        val digits = SemanticsMatcher("8-digit code") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d{8}").matches(it.text) } == true
        }
        compose.waitUntil(15_000) { compose.onAllNodes(digits).fetchSemanticsNodes().isNotEmpty() }
        val code = compose.onAllNodes(digits).fetchSemanticsNodes().first().config[SemanticsProperties.Text].first().text
        invite.finish()

        // A second account on this phone joins with the code.
        runBlocking { CloudAuthRepository(app).registerPassword("dad@example.com", "secret-pass-2", null) }
        press(R.string.bpf_c4e_family_manage_title)
        run.follow()
        run.click(text(R.string.bpf_c4e_join_existing))
        run.follow()
        compose.onNode(hasSetTextAction() and hasText(text(R.string.bpf_c4c2_code_label))).performTextInput(code)
        press(R.string.bpf_c4c2_join)
        // The second account lands on the family home with the first account's family id as its
        // active family.
        assertEquals(PhoneFamilyHomeActivity::class.java.name, run.nextStarted().component?.className)
        assertEquals(familyId, CloudFamilyRepository(app).activeFamilyId())
    }

    @Test
    fun joinRefusesAForeignQrAndAnUnknownCode() {
        phoneWithFamily("mum@example.com", "王家")
        val join = run.start(Intent(app, PhoneJoinFamilyActivity::class.java))
        run.click(text(R.string.bpf_c4c2_scan))
        // The scan is answered as a camera result holding a web address whose code parameter has
        // eight digits, and it must still be refused as not a family QR.
        val scan = shadowOf(join).nextStartedActivityForResult.intent
        shadowOf(join).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, "https://example.com/family?code=12345678"))
        compose.waitForText(text(R.string.bpf_c4c2_invalid_qr))

        // Typed separators are dropped; a code nobody issued is refused by the cloud.
        compose.onNode(hasSetTextAction() and hasText(text(R.string.bpf_c4c2_code_label))).performTextInput("1234-5678")
        press(R.string.bpf_c4c2_join)
        compose.waitForText(text(R.string.bpf_c4c2_join_error))
        // A refused join leaves the screen open.
        assertTrue(!join.isFinishing)
    }

    @Test
    fun ownerListsTheFamilyFrameAndRemovesIt() {
        val familyId = phoneWithFamily("mum@example.com", "王家")
        // Puts a named frame in the family: the frame side opens a claim, the phone redeems its
        // short code into the active family, and the frame accepts the claimed status.
        runBlocking {
            val claims = FrameClaimRepository(app)
            val ticket = claims.createClaim()
            PhoneFrameClaimRepository(app).redeemShortCodeToActiveFamily(ticket.shortCode, "客厅相框")
            FrameLifecycleRepository(app).acceptClaimedStatus(claims.status(ticket))
        }
        ActivityScenario.launch<FamilyDeviceManagementActivity>(Intent(app, FamilyDeviceManagementActivity::class.java)).use {
            compose.waitForText("客厅相框")
            // Removal takes two taps: the remove button, then the confirmation.
            compose.onNodeWithText("移除相框").performScrollTo().performClick()
            compose.onNodeWithText("移除").performClick()
            compose.waitForText("设备已移除")
            // The check uses the cloud's own device list, and deviceType is upper-cased so its
            // case does not matter.
            val left = runBlocking { CloudFamilyRepository(app).listFamilyDevices(familyId) }
            assertTrue(left.none { it.deviceType.uppercase() == "FRAME" })
        }
    }
}

/** A signed-in phone account with a family of its own selected, as the phone's account screens leave it. */
internal fun phoneWithFamily(email: String, familyName: String): String = runBlocking {
    val app = ApplicationProvider.getApplicationContext<Application>()
    CloudAuthRepository(app).registerPassword(email, "secret-pass-1", null)
    // The family is created after registration, while that account is signed in, and its id is the
    // helper's result.
    CloudFamilyRepository(app).createFamilyAndSelect(familyName).family.id
}
