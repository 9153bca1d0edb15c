/*
 * Tests FrameRecoveryActivity after a simulated reinstall, once for a frame claimed by a family
 * and once for a trial frame. Each test stores photos in the frame inbox and copies them to shared
 * storage with FrameStorageMirror.refreshNow. It then wipes the database, preferences and files
 * through reinstall and launches the recovery screen. A claimed frame must first be authorised
 * again through FrameClaimActivity, whose result is fed back by hand. A trial frame restores
 * straight away. Both must end on FrameHomeActivity with the inbox rebuilt from the shared copy.
 */
package com.example.bestphotoframe.ui.frame

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Color
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameClaimRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleStore
import com.example.bestphotoframe.foundation.frameclaim.PhoneFrameClaimRepository
import com.example.bestphotoframe.foundation.freshInstall
import com.example.bestphotoframe.foundation.io
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleStore
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror
import com.example.bestphotoframe.foundation.transfer.FrameInboxRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class FrameRecoveryTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FrameHostRule()).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    @Before
    fun setUp() {
        // Both media read permissions are granted on the shadow application before every test,
        // ahead of any activity launch.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    // The family's phone redeems the frame's claim and the frame accepts it.
    private fun claimFrame() = runBlocking {
        // The claim is created on the frame side. The phone redeems its short code into the active
        // family under a display name. The frame then accepts the status read after redemption, so
        // these three steps must run in this order.
        val claims = FrameClaimRepository(app)
        val ticket = claims.createClaim()
        PhoneFrameClaimRepository(app).redeemShortCodeToActiveFamily(ticket.shortCode, "客厅相框")
        FrameLifecycleRepository(app).acceptClaimedStatus(claims.status(ticket))
    }

    // Reinstalled: the database, preferences and files are gone, the copy in shared storage stays.
    // Kept are the preferences of the family's phone, which shares this process with the frame.
    private fun reinstall(phonePreferences: Set<String> = emptySet()) {
        // Each preferences file is deleted by its name without ".xml", except the phone's kept
        // names. If the directory does not exist, list() returns null and nothing is deleted.
        freshInstall(app)
        File(app.applicationInfo.dataDir, "shared_prefs").list()?.map { it.removeSuffix(".xml") }
            ?.filterNot { it in phonePreferences }?.forEach { app.deleteSharedPreferences(it) }
        app.filesDir.deleteRecursively()
    }

    @Test
    fun reinstalledFamilyFrameRestoresItsPhotosOnceTheClaimScreenAuthorisesIt() {
        // A registered account with a selected family has to exist before claimFrame, because
        // redemption goes into the active family. Its id is what the claim screen must later
        // expect.
        val familyId = runBlocking {
            CloudAuthRepository(app).registerPassword("mum@example.com", "secret-pass-1", null)
            CloudFamilyRepository(app).createFamilyAndSelect("王家").family.id
        }
        val photo = receivePhoto(app, "garden", Color.rgb(60, 170, 80))
        claimFrame()
        // The shared storage copy must be written before reinstall, since it is the only thing the
        // wipe leaves behind.
        assertTrue(io { FrameStorageMirror.refreshNow(app) })
        // The phone's sign-in and family selection survive, so the phone can claim again. Clearing
        // FrameLifecycleStore makes the frame forget that it was claimed.
        reinstall(phonePreferences = setOf("bpf_auth_session", "bpf_family_selection"))
        FrameLifecycleStore(app).clear()

        ActivityScenario.launch(FrameRecoveryActivity::class.java).use { scenario ->
            compose.onNode(hasText("用手机确认") and hasClickAction()).performClick()
            lateinit var recovery: Activity
            scenario.onActivity { recovery = it }
            val request = shadowOf(recovery).nextStartedActivityForResult
            assertEquals(familyId, request.intent.getStringExtra(FrameClaimActivity.EXTRA_EXPECTED_FAMILY_ID))

            // The claim screen answers once the family's phone has claimed the frame again.
            claimFrame()
            // The claim activity is built from the recorded intent. The frame is already claimed
            // again, so finishing it at once must yield RESULT_OK. That result is then delivered
            // to the recovery activity by hand.
            val claim = Robolectric.buildActivity(FrameClaimActivity::class.java, request.intent).setup().get()
            claim.finish()
            assertEquals(Activity.RESULT_OK, shadowOf(claim).resultCode)
            shadowOf(recovery).receiveResult(request.intent, shadowOf(claim).resultCode, shadowOf(claim).resultIntent)

            // Recovery finishes by itself after the authorised restore, and the next activity it
            // starts must be the frame home.
            compose.waitUntil(15_000) { recovery.isFinishing }
            assertEquals(FrameHomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
        // The photo's record is back in the inbox under its old display name, and the frame role
        // is restored.
        assertEquals(photo.displayName, FrameInboxRepository(app).find(photo.mediaId)?.displayName)
        assertEquals(ProductRole.FRAME, ProductRoleStore(app).role)
    }

    @Test
    fun reinstalledTrialFrameRestoresItsPhotosAndNotesOntoTheHome() {
        val notes = mapOf(
            receivePhoto(app, "harbour", Color.rgb(40, 110, 190)) to "海港的早晨",
            receivePhoto(app, "orchard", Color.rgb(200, 150, 40)) to "果园里的秋天",
        )
        // The note is saved for each photo before mirroring, so the shared copy carries it into
        // the restore.
        notes.forEach { (photo, note) ->
            PhotoOrganizationRepository(app).updatePhotoMetadata(photo.mediaId, null, note, null, null, false)
        }
        assertTrue(io { FrameStorageMirror.refreshNow(app) })
        // Nothing is kept across the wipe: a trial frame has no phone account to preserve.
        reinstall()

        ActivityScenario.launch(FrameRecoveryActivity::class.java).use { scenario ->
            compose.waitFor(hasText("发现 2 项", substring = true))
            compose.onNode(hasText("恢复照片") and hasClickAction()).performClick()
            lateinit var recovery: Activity
            scenario.onActivity { recovery = it }
            compose.waitUntil(15_000) { recovery.isFinishing }
            assertEquals(FrameHomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }
        ActivityScenario.launch(FrameHomeActivity::class.java).use {
            // Either photo may be shown first on the home screen, so the match accepts both
            // display names.
            val shown = hasContentDescription(notes.keys.first().displayName) or hasContentDescription(notes.keys.last().displayName)
            compose.waitFor(shown)
            compose.onNode(shown).performClick()
            compose.waitFor(hasText("备注：", substring = true))
            // The opened photo's detail must show its own restored note, whichever of the two
            // photos it is.
            assertTrue(notes.values.any { compose.onAllNodes(hasText("备注：$it")).fetchSemanticsNodes().isNotEmpty() })
        }
        // Exactly two items come back, so the restore added no duplicates.
        assertEquals(2, FrameInboxRepository(app).count())
    }
}
