/*
 * Covers the direct-hotspot path with the hotspot shadow named in @Config. A library sync that
 * finds no frame online leads to PhoneDirectHotspotActivity, whose start must show the network
 * name and passphrase held in PhoneDirectHotspotManager's state. A stop issued while a start is
 * pending must leave the manager idle. The manager is reached statically, so @After stops it to
 * keep its state from carrying into the next test.
 */
package com.example.bestphotoframe.ui.phone

import android.Manifest
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.phone.PhoneDirectHotspotManager
import com.example.bestphotoframe.foundation.phone.PhoneDirectHotspotStatus
import com.example.bestphotoframe.stubs.LocalOnlyHotspotStandIn
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import com.example.bestphotoframe.ui.ActivityRun
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LocalOnlyHotspotStandIn::class])
class PhoneDirectHotspotTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val run by lazy { ActivityRun(compose) }

    @After
    fun stopHotspot() = PhoneDirectHotspotManager.stop()

    @Test
    fun withNoFrameOnlineTheLibraryLeadsToTheHotspotWhichShowsItsNetwork() {
        MediaStoreStandIn.install(app)
        // One 8 by 8 PNG in the media store gives the library a single untransferred item to sync.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        MediaStoreStandIn.addMedia(app, false, "beach.png", "image/png", png.toByteArray(), 1_000)
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.NEARBY_WIFI_DEVICES,
        )
        run.start(Intent(app, PhonePhotoLibraryActivity::class.java))
        run.click(app.getString(R.string.bpf_f21b2_sync_untransferred))
        run.click(app.getString(R.string.bpf_f21b2_start))
        // With no frame reachable, the sync reports that none is online and offers the connect
        // action.
        run.waitForText(app.getString(R.string.bpf_v1_8b_no_frame_online))
        run.click(app.getString(R.string.bpf_v1_9h2_go_connect))
        assertEquals(PhoneDirectHotspotActivity::class.java.name, run.follow().javaClass.name)

        run.click(app.getString(R.string.bpf_v1_9h1_start))
        // Waits on the manager's state rather than on the screen because the start completes
        // asynchronously, and the expected texts are then built from that same state.
        compose.waitUntil(10_000) { PhoneDirectHotspotManager.state.value.status == PhoneDirectHotspotStatus.ACTIVE }
        val state = PhoneDirectHotspotManager.state.value
        run.waitForText(app.getString(R.string.bpf_v1_9h1_ssid, state.ssid))
        run.waitForText(app.getString(R.string.bpf_v1_9h1_password, state.passphrase))
    }

    @Test
    fun aStopWhileTheHotspotIsStartingKeepsItStopped() {
        // The stop runs before the start callback is delivered, idling the main looper delivers
        // that callback late, and the status must still be IDLE.
        PhoneDirectHotspotManager.start(app)
        PhoneDirectHotspotManager.stop()
        shadowOf(Looper.getMainLooper()).idle() // the system's late start callback
        assertEquals(PhoneDirectHotspotStatus.IDLE, PhoneDirectHotspotManager.state.value.status)
    }
}
