/*
 * Drives the privacy consent screen under Robolectric the way a launcher start would. The launcher
 * intent must resolve to PrivacyConsentActivity, and the Compose rule, created empty, attaches to
 * whatever activity Robolectric builds. One test opens and closes the policy dialog, agrees, and
 * then checks that the stored consent makes a second launcher start finish at once and forward to
 * AppUpdateActivity. The other test declines and checks that nothing is stored or started. Consent
 * is read back through fresh AppPrivacyConsentStore instances over the application context, so
 * each check sees the persisted value rather than screen state.
 */
package com.example.bestphotoframe.ui

import android.app.Activity
import android.app.Application
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.privacy.AppPrivacyConsentStore
import com.example.bestphotoframe.ui.privacy.PrivacyConsentActivity
import com.example.bestphotoframe.ui.update.AppUpdateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyConsentTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    private fun launchFromLauncher(): Activity {
        // The !! fails the test with an exception if the package declares no launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(PrivacyConsentActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(PrivacyConsentActivity::class.java, intent).setup().get()
    }

    private fun click(id: Int) {
        compose.onNodeWithText(app.getString(id)).performClick()
        // Waiting for idle lets the click's recomposition and any activity start settle before the
        // next assertion reads the store or the shadow.
        compose.waitForIdle()
    }

    @Test
    fun agreeStoresConsentAndOpensTheUpdateCheckThenLaterLaunchesSkipConsent() {
        val consent = launchFromLauncher()
        // The policy opens in a dialog and does not count as agreeing.
        click(R.string.bpf_v1_7c_privacy_policy_button)
        compose.onNodeWithText(app.getString(R.string.bpf_v1_7c_privacy_policy_title)).assertExists()
        click(R.string.bpf_v1_7c_close)
        assertFalse(AppPrivacyConsentStore(app).isAgreed())

        click(R.string.bpf_v1_7c_agree_button)
        assertTrue(AppPrivacyConsentStore(app).isAgreed())
        assertEquals(AppUpdateActivity::class.java.name, shadowOf(consent).nextStartedActivity.component?.className)
        assertTrue(consent.isFinishing)

        // This is a new activity in the same test process, so only the consent persisted by the
        // agree click can make it finish without showing the screen.
        val again = launchFromLauncher()
        assertTrue(again.isFinishing)
        assertEquals(AppUpdateActivity::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun declineClosesTheTaskWithoutConsent() {
        val consent = launchFromLauncher()
        click(R.string.bpf_v1_7c_decline_button)
        assertTrue(consent.isFinishing)
        assertFalse(AppPrivacyConsentStore(app).isAgreed())
        // Null means declining starts no activity at all, not even the update check.
        assertNull(shadowOf(consent).nextStartedActivity)
    }
}
