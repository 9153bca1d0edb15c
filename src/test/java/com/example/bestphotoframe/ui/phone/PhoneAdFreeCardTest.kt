package com.example.bestphotoframe.ui.phone

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.ui.ActivityRun
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhoneAdFreeCardTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val frame = FrameSide()
    private val server = LocalCloudServer.install()
    private val run by lazy { ActivityRun(compose) }

    @After
    fun tearDown() {
        frame.close()
        server.close()
    }

    @Test
    fun pairedFrameStaysWithAdsAfterAPurchaseAttempt() {
        Settings.Secure.putString(frame.app.contentResolver, Settings.Secure.ANDROID_ID, "5f2a9c01d3e4b788")
        frame.start()
        val found = frame.pairPhone()
        // The frame works out its commercial identity and entitlement on its first status request.
        runBlocking { PhoneFrameCatalogClient(frame.app).commercialDeviceStatus(found) }.getOrThrow()
        run.start(Intent(frame.app, PhoneAccountActivity::class.java))
        // The MINE tab's card finds the paired frame on the LAN and asks it for its status.
        frame.announce()
        val hasAds = frame.app.getString(R.string.bpf_v1_7a4_device_has_ads)
        run.waitForText(hasAds)

        // The billing stand-in never pays: the order stays unpaid and the frame keeps its ads.
        run.click(frame.app.getString(R.string.bpf_v1_7a4_phone_mock_purchase_action))
        run.waitForText(frame.app.getString(R.string.bpf_v1_7a4_purchase_failed))
        run.waitForText(hasAds)
    }
}
