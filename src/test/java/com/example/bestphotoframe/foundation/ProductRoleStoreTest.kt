/*
 * Checks that ProductRoleStore keeps the role beyond a single instance. Every read and write uses
 * a new store, and the role starts as null. Setting FRAME and then PHONE is read back each time,
 * so a later value replaces an earlier one.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProductRoleStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun roleIsKeptAcrossStoreInstances() {
        assertNull(ProductRoleStore(context).role)
        ProductRoleStore(context).role = ProductRole.FRAME
        assertEquals(ProductRole.FRAME, ProductRoleStore(context).role)
        ProductRoleStore(context).role = ProductRole.PHONE
        assertEquals(ProductRole.PHONE, ProductRoleStore(context).role)
    }
}
