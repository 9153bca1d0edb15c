/*
 * Launches MainActivity over one added image and one video, waits for both names to show, then
 * clicks into the prototype flow, saving a screenshot at each of three screens. The fixed screen
 * qualifiers and native graphics give every saved screen the same size and real drawing.
 */
package com.example.bestphotoframe.ui

import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.MainActivity
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import java.io.ByteArrayOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun mainScreenListsRecentMediaAndOpensThePrototype() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        MediaStoreStandIn.install(app)
        // An 8 × 8 bitmap encoded as real PNG bytes, which native graphics makes possible, so the
        // image item holds decodable data.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        MediaStoreStandIn.addMedia(app, false, "beach.png", "image/png", png.toByteArray(), 1_000)
        // The video's 64 bytes are arbitrary; the test only checks that its name appears.
        MediaStoreStandIn.addMedia(app, true, "party.mp4", "video/mp4", ByteArray(64), 2_000)

        ActivityScenario.launch<MainActivity>(Intent(app, MainActivity::class.java)).use {
            // Waits up to 10,000 ms for the media list to load.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("beach.png").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("party.mp4").assertExists()
            // Screenshots are taken on the UI thread.
            compose.runOnUiThread { saveScreenPng("main-screen") }

            // The prototype screen asks for the role first, then shows the phone's discovery page.
            compose.onNodeWithText("BestPhotoFrame").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("这台设备要做什么？").fetchSemanticsNodes().isNotEmpty() }
            compose.runOnUiThread { saveScreenPng("main-prototype-chooser") }
            compose.onNodeWithText("使用手机模式").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithText("手机发现页").fetchSemanticsNodes().isNotEmpty() }
            compose.runOnUiThread { saveScreenPng("main-prototype-phone") }
        }
    }
}
