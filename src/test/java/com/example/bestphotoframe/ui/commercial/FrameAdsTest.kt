/*
 * Tests the frame slideshow's ads by hosting FrameSlideshowAds in a bare activity and feeding it
 * photo ids one at a time through Compose state. setUp agrees to privacy and applies a remote ad
 * policy before launching, so each test starts with ads on, a break every third photo and no
 * spacing; the ad-free test then overrides the entitlement. An ad break is detected by its texts
 * in the semantics tree. The banner is found by walking the view tree under the activity content.
 * The last test calls adBreakDue directly, without any screen.
 */
package com.example.bestphotoframe.ui.commercial

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.commercial.CommercialAdPolicy
import com.example.bestphotoframe.foundation.commercial.CommercialAdPolicyStore
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementStore
import com.example.bestphotoframe.foundation.privacy.AppPrivacyConsentStore
import com.example.bestphotoframe.ui.launchComposeHost
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
class FrameAdsTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Observable state, so each assignment recomposes the hosted FrameSlideshowAds with the new
     * id.
     */
    private var mediaId by mutableStateOf<String?>(null)

    @Before
    fun setUp() {
        AppPrivacyConsentStore(app).agree()
        // An ad break every third photo, with no minimum time between breaks.
        CommercialAdPolicyStore(app).applyRemotePolicy(enabled = true, mediaInterval = 3, minimumIntervalMillis = 0)
        launchComposeHost { FrameSlideshowAds(mediaId) }
    }

    private fun showPhotos(vararg ids: String) = ids.forEach {
        mediaId = it
        // Waiting after each id makes every photo a separate step; setting several ids before a
        // single wait could recompose only with the last one.
        compose.waitForIdle()
    }

    /**
     * A break counts as shown when either its loading text or a text containing the countdown
     * phrase is present; substring matching covers the changing number of seconds in front.
     */
    private fun adBreakShown() = compose.onAllNodesWithText("广告加载中").fetchSemanticsNodes().isNotEmpty() ||
        compose.onAllNodesWithText("秒后继续播放", substring = true).fetchSemanticsNodes().isNotEmpty()

    // The banner view: its placeholder labelled 广告, or the ad SDK's view.
    private fun bannerShown(): Boolean {
        var found = false
        // View access runs on the UI thread and hands its answer out through a local var; a
        // missing content view counts as no banner.
        compose.runOnUiThread { found = currentActivityContent()?.let { root -> texts(root).any { it == "广告" || it.startsWith("AD ") } } ?: false }
        return found
    }

    private fun currentActivityContent(): View? {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getMethod("getWindowViews").invoke(global) as List<View>
        // The first window view is taken as the activity's window, and the search starts at its
        // content frame.
        return views.firstOrNull()?.findViewById(android.R.id.content)
    }

    /**
     * Collects TextView texts depth first; other leaf views add nothing, so a banner without any
     * TextView would not be found.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun unpaidSlideshowShowsTheBannerAndAnAdBreakAfterThePolicysPhotoCount() {
        showPhotos("p1", "p2")
        assertFalse(adBreakShown())
        assertTrue(bannerShown())
        showPhotos("p3")
        // The third id reaches the policy's mediaInterval of 3, and with a zero minimum interval
        // the count alone is enough; the wait allows up to five seconds for the break to appear.
        compose.waitUntil(5_000) { adBreakShown() }
        compose.runOnUiThread { saveScreenPng("frame-slideshow-ad-break") }
        // The break ends by itself after its display time and the count starts again.
        compose.mainClock.advanceTimeBy(40_000)
        // Forty seconds of Compose clock carry the break past its display time without real
        // waiting. Afterwards photos 4 and 5 make only two since the break, below the interval of
        // 3.
        compose.waitUntil(5_000) { !adBreakShown() }
        showPhotos("p4", "p5")
        assertFalse(adBreakShown())
    }

    @Test
    fun adFreeFrameShowsNoAd() {
        // Paid by code, as only a test may.
        CommercialEntitlementStore(app).cacheAuthoritativeStatus(adFreeLifetime = true)
        // Four photos pass the interval of 3, yet neither a break nor the banner may show once the
        // lifetime ad-free status is cached.
        showPhotos("p1", "p2", "p3", "p4")
        assertFalse(adBreakShown())
        assertFalse(bannerShown())
    }

    @Test
    fun adBreakNeedsBothThePhotoCountAndTheSpacing() {
        val policy = CommercialAdPolicy(enabled = true, mediaInterval = 6, minimumIntervalMillis = 30_000)
        // With an interval of 6 and spacing of 30 000 ms: 5 photos fail on the count, and 6 photos
        // at 29 999 ms fail on the spacing by one millisecond.
        assertFalse(adBreakDue(policy, mediaSinceAd = 5, millisSinceAd = 60_000))
        assertFalse(adBreakDue(policy, mediaSinceAd = 6, millisSinceAd = 29_999))
        // Exactly 6 photos at exactly 30 000 ms pass, so both limits are inclusive.
        assertTrue(adBreakDue(policy, mediaSinceAd = 6, millisSinceAd = 30_000))
        // A disabled policy blocks the break even at twice the photo count and twice the spacing.
        assertFalse(adBreakDue(policy.copy(enabled = false), mediaSinceAd = 12, millisSinceAd = 60_000))
    }
}
