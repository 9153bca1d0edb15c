/*
 * Pairs a FrameSide with the phone and opens PhoneFamilyHomeActivity. The frame must be listed by
 * its trusted display name as not yet found on the LAN, with its manage button disabled, and then
 * shown as found and enabled once it announces itself. The manage button must start
 * PhoneFrameGalleryActivity and the scan button PhoneFrameClaimActivity. Native graphics and fixed
 * qualifiers give saveScreenPng a set screen size.
 */
package com.example.bestphotoframe.ui.phone

import android.content.ComponentName
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.After
import org.junit.Assert.assertEquals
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
class PhoneFamilyHomeTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val frame = FrameSide()

    @After
    fun tearDown() = frame.close()

    @Test
    fun pairedFrameIsListedOnlineAndOpensItsGallery() {
        frame.start().pairPhone()
        val scenario = ActivityScenario.launch(PhoneFamilyHomeActivity::class.java)
        // pairPhone leaves exactly one trusted device, and its display name is the one shown.
        rule.onNodeWithText(TrustedDeviceStore(frame.app).list().single().displayName).assertExists()
        rule.onNodeWithText("尚未发现局域网连接").assertExists()
        rule.onNodeWithText("管理这台相框").assertIsNotEnabled()

        frame.announce()
        // Discovery follows announce and is allowed up to 5 s.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("局域网已发现").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("管理这台相框").assertIsEnabled()
        rule.waitForIdle()
        saveScreenPng("phone_family_home")

        rule.onNodeWithText("管理这台相框").performClick()
        // nextStartedActivity is read off the activity's shadow, so no gallery screen actually
        // runs.
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivity
            assertEquals(ComponentName(it, PhoneFrameGalleryActivity::class.java), started.component)
        }
        rule.onNodeWithText("扫码连接新相框").performClick()
        scenario.onActivity {
            assertEquals(ComponentName(it, PhoneFrameClaimActivity::class.java), shadowOf(it).nextStartedActivity.component)
        }
    }
}
