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
import com.example.bestphotoframe.foundation.role.ProductRoleSwitchManager
import com.example.bestphotoframe.ui.frame.FrameRecoveryActivity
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
        assertEquals(ProductRole.PHONE, ProductRoleStore(app).role)
        assertEquals(PhonePhotoLibraryActivity::class.java.name, shadowOf(chooser).nextStartedActivity.component?.className)
        assertTrue(chooser.isFinishing)

        val later = Robolectric.buildActivity(ProductHomeActivity::class.java).setup().get()
        assertTrue(later.isFinishing)
        assertEquals(PhonePhotoLibraryActivity::class.java.name, shadowOf(later).nextStartedActivity.component?.className)
    }

    @Test
    fun roleSwitchStoresTheOtherRoleAndRestartsAtItsHome() {
        ProductRoleStore(app).role = ProductRole.PHONE
        ProductRoleSwitchManager.switchRole(app, ProductRole.FRAME)
        assertEquals(ProductRole.FRAME, ProductRoleStore(app).role)
        val restart = shadowOf(app).nextStartedActivity
        assertEquals(ProductHomeActivity::class.java.name, restart.component?.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)

        val home = Robolectric.buildActivity(ProductHomeActivity::class.java, restart).setup().get()
        assertEquals(FrameRecoveryActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }
}
