/*
 * Tests the ad-free purchase path against the local cloud server. The repository creates a pending
 * order tied to the device's commercial identity. A mock completion, even with the order's own
 * token, does not make the order paid, and a refresh then stores FREE_WITH_ADS. A second case sets
 * an Android ID the repository rejects and expects no order and an unchanged UNKNOWN state.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import android.provider.Settings
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.foundation.commercial.CommercialApiClient
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementRepository
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementStore
import com.example.bestphotoframe.foundation.commercial.DeviceAdEntitlementState
import com.example.bestphotoframe.stubs.LocalCloudServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdFreePurchaseTest {
    private lateinit var server: LocalCloudServer
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = LocalCloudServer.install()
    }

    @After
    fun stopServer() {
        server.close()
    }

    @Test
    fun adFreeOrderStaysUnpaidAfterMockComplete() = runBlocking {
        // Set before the repository is built, because whether an order can be created depends on
        // the Android ID, as the second test shows.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "5f2a9c01d3e4b788")
        val repository = CommercialEntitlementRepository(context)
        // Before any server call, the stored state is UNKNOWN.
        assertEquals(DeviceAdEntitlementState.UNKNOWN, repository.localState())
        val order = repository.createLocalDeviceOrder().getOrThrow()
        assertEquals("PENDING", order.status)
        assertFalse(order.adFreeLifetime)
        assertEquals(repository.commercialDeviceIdentity().getOrThrow().commercialDeviceId, order.commercialDeviceId)

        val api = CommercialApiClient(CloudApiEndpoint.forContext(context))
        // Even the genuine completion token leaves adFreeLifetime false and the order PENDING,
        // while a forged token is refused with 401.
        assertFalse(api.mockCompleteOrder(order.orderId!!, order.mockCompleteToken!!).adFreeLifetime)
        assertEquals("PENDING", repository.orderStatus(order).getOrThrow().status)
        assertEquals(401, (runCatching { api.mockCompleteOrder(order.orderId!!, "forged") }.exceptionOrNull() as CloudApiException).statusCode)

        // The refresh replaces UNKNOWN with FREE_WITH_ADS and writes it through, so a separate
        // CommercialEntitlementStore instance reads the same value.
        assertEquals(DeviceAdEntitlementState.FREE_WITH_ADS, repository.refreshLocalDeviceStatus().getOrThrow())
        assertEquals(DeviceAdEntitlementState.FREE_WITH_ADS, CommercialEntitlementStore(context).state())
    }

    @Test
    fun brokenAndroidIdGetsNoOrder() = runBlocking {
        // With this ID the order fails with commercial_android_id_unavailable, and nothing is
        // written to the store.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val result = CommercialEntitlementRepository(context).createLocalDeviceOrder()
        assertEquals("commercial_android_id_unavailable", result.exceptionOrNull()?.message)
        assertEquals(DeviceAdEntitlementState.UNKNOWN, CommercialEntitlementStore(context).state())
    }
}
