package com.example.bestphotoframe.foundation

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.ProductHomeActivity
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleStore
import com.example.bestphotoframe.foundation.role.ProductRoleSwitchManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProductRoleSwitchTest {
    private val application: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun switchStoresTheRoleAndRestartsAtProductHomeOnAClearedTask() {
        ProductRoleStore(application).role = ProductRole.PHONE
        ProductRoleSwitchManager.switchRole(application, ProductRole.FRAME)

        assertEquals(ProductRole.FRAME, ProductRoleStore(application).role)
        val started = shadowOf(application).nextStartedActivity
        assertEquals(ProductHomeActivity::class.java.name, started.component?.className)
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, started.flags and flags)
    }
}
