/*
 * Opens the family ad-free purchase card in a bare host activity against LocalCloudServer, which
 * is installed before the test and closed after it. The test asks for a purchase QR code and then
 * advances the Compose clock in steps. Short real sleeps between the steps let work that runs off
 * the main thread finish. It ends by checking that no success text appeared and that the stored
 * entitlement is still FREE_WITH_ADS.
 */
package com.example.bestphotoframe.ui.commercial

import android.app.Application
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementStore
import com.example.bestphotoframe.foundation.commercial.DeviceAdEntitlementState
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.ui.launchComposeHost
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class PadFamilyAdFreeCardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var server: LocalCloudServer

    @Before
    fun setUp() {
        server = LocalCloudServer.install()
        // A fixed ANDROID_ID is set before the card opens, so any code that reads the device id
        // sees the same value for the whole test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f1e2d3c4b5a6978")
    }

    @After
    fun tearDown() = server.close()

    /**
     * Substring matching accepts a node whose text only contains the phrase; the wait gives up
     * after 15 seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun purchaseDialogShowsAPaymentQrAndTheFrameStaysUnpaid() {
        launchComposeHost { PadFamilyAdFreeCard() }
        waitForText("一次购买，这台相框永久不再显示广告。")
        compose.onNodeWithText("显示购买二维码").performClick()
        compose.waitUntil(15_000) {
            compose.onAllNodesWithContentDescription("购买二维码").fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("测试订单，不会产生实际扣款。").assertExists()
        // The order is polled every 1.5 seconds and stays pending: no success, no ad-free.
        repeat(4) {
            // Four steps of 1.6 s give 6.4 s of clock, past four 1.5 s poll intervals, and each
            // 200 ms sleep lets whatever a poll started finish before the clock moves again.
            compose.mainClock.advanceTimeBy(1_600)
            Thread.sleep(200)
        }
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodesWithText("购买成功", substring = true).fetchSemanticsNodes().size)
        // The store is read fresh, so a pending order must not have written any entitlement.
        assertEquals(DeviceAdEntitlementState.FREE_WITH_ADS, CommercialEntitlementStore(app).state())
        compose.runOnUiThread { saveScreenPng("frame-ad-free-purchase") }
    }
}
