package com.example.bestphotoframe.ui.phone

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameClaimRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleRepository
import com.example.bestphotoframe.foundation.frameclaim.PhoneFrameClaimRepository
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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

    private fun phoneWithFamily(email: String, familyName: String): String = runBlocking {
        CloudAuthRepository(app).registerPassword(email, "secret-pass-1", null)
        CloudFamilyRepository(app).createFamilyAndSelect(familyName).family.id
    }

    private fun ComposeTestRule.waitForText(text: String) =
        waitUntil(15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun inviteScreenShowsACodeThatASecondAccountJoinsWith() {
        val familyId = phoneWithFamily("mum@example.com", "王家")
        ActivityScenario.launch<PhoneFamilyInviteActivity>(Intent(app, PhoneFamilyInviteActivity::class.java)).use {
            val digits = SemanticsMatcher("8-digit code") { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d{8}").matches(it.text) } == true
            }
            compose.waitUntil(15_000) { compose.onAllNodes(digits).fetchSemanticsNodes().isNotEmpty() }
            val code = compose.onAllNodes(digits).fetchSemanticsNodes().first()
                .config[SemanticsProperties.Text].first().text
            val joined = runBlocking {
                CloudAuthRepository(app).registerPassword("dad@example.com", "secret-pass-2", null)
                CloudFamilyRepository(app).joinFamilyByCode(code).family.id
            }
            assertEquals(familyId, joined)
        }
    }

    @Test
    fun ownerListsTheFamilyFrameAndRemovesIt() {
        val familyId = phoneWithFamily("mum@example.com", "王家")
        runBlocking {
            val claims = FrameClaimRepository(app)
            val ticket = claims.createClaim()
            PhoneFrameClaimRepository(app).redeemShortCodeToActiveFamily(ticket.shortCode, "客厅相框")
            FrameLifecycleRepository(app).acceptClaimedStatus(claims.status(ticket))
        }
        ActivityScenario.launch<FamilyDeviceManagementActivity>(Intent(app, FamilyDeviceManagementActivity::class.java)).use {
            compose.waitForText("客厅相框")
            compose.onNodeWithText("移除相框").performScrollTo().performClick()
            compose.onNodeWithText("移除").performClick()
            compose.waitForText("设备已移除")
            val left = runBlocking { CloudFamilyRepository(app).listFamilyDevices(familyId) }
            assertTrue(left.none { it.deviceType.uppercase() == "FRAME" })
        }
    }
}
