/*
 * Checks that the stored product role decides where ProductHomeActivity sends a launch. Once
 * ProductRoleStore holds a role, the home activity finishes and forwards straight to that role's
 * screen. The first test picks the phone role on the chooser and then builds a second
 * ProductHomeActivity to see the forward. The second test sets the phone role by code and switches
 * to the frame role from PhoneAccountActivity through ActivityRun. It then replays the restart
 * intent that the switch emits, which reaches FrameRecoveryActivity.
 */
package com.example.bestphotoframe.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.ProductHomeActivity
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleStore
import com.example.bestphotoframe.ui.frame.FrameRecoveryActivity
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.ui.phone.PhoneAccountActivity
import com.example.bestphotoframe.ui.phone.PhonePhotoLibraryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProductHomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun chooserStoresTheRoleAndALaterLaunchGoesStraightToItsHome() {
        val chooser = Robolectric.buildActivity(ProductHomeActivity::class.java).setup().get()
        compose.onNodeWithText(app.getString(R.string.bpf_product_choose_phone)).performClick()
        compose.waitForIdle()
        // The role is read back from a fresh store, so the choice has to be persisted and not only
        // held by the screen.
        assertEquals(ProductRole.PHONE, ProductRoleStore(app).role)
        assertEquals(PhonePhotoLibraryActivity::class.java.name, shadowOf(chooser).nextStartedActivity.component?.className)
        assertTrue(chooser.isFinishing)

        val later = Robolectric.buildActivity(ProductHomeActivity::class.java).setup().get()
        assertTrue(later.isFinishing)
        assertEquals(PhonePhotoLibraryActivity::class.java.name, shadowOf(later).nextStartedActivity.component?.className)
    }

    @Test
    fun switchOnTheMineTabStoresTheFrameRoleAndRestartsAtItsHome() {
        // The stub provider is installed before the first activity starts, so it is in place for
        // everything the run does afterwards.
        AndroidKeyStoreProvider.install()
        ProductRoleStore(app).role = ProductRole.PHONE
        val run = ActivityRun(compose)
        run.start(Intent(app, PhoneAccountActivity::class.java))
        run.click(app.getString(R.string.bpf_role_switch_switch_to_frame_action))
        run.click(app.getString(R.string.bpf_role_switch_to_frame))
        assertEquals(ProductRole.FRAME, ProductRoleStore(app).role)
        val restart = run.nextStarted()
        assertEquals(ProductHomeActivity::class.java.name, restart.component?.className)
        // The restart must clear the task so the phone screens do not stay behind the new home;
        // the bitwise and is nonzero only when that flag is set.
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        // Starting the captured intent again shows that the newly stored FRAME role routes the
        // home to FrameRecoveryActivity.
        run.start(restart)
        assertEquals(FrameRecoveryActivity::class.java.name, run.nextStarted().component?.className)
    }
}
