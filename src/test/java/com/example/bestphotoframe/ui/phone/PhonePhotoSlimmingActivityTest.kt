/*
 * Runs the photo slimming activity over F22OrganizeRuns' media, which holds one large noisy JPEG.
 * The test starts the plan, confirms it, grants the system request and waits for the finished run.
 * The summary must count one compression with nothing deleted or skipped, and the one remaining
 * file must be smaller than the original bytes and replace the original entry.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bestphotoframe.stubs.ExifFdStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Photo slimming: the big photos are compressed and their originals replaced after the system request. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ExifFdStandIn::class])
class PhonePhotoSlimmingActivityTest {
    private val runs = F22OrganizeRuns()
    private val original = runs.media.noisyJpeg()
    private val big = runs.media.add("IMG_big.jpg", original)

    @get:Rule
    val rule = createAndroidComposeRule<PhonePhotoSlimmingActivity>()

    @After
    fun tearDown() = runs.close()

    @Test
    fun slimmingReplacesTheOriginalWithASmallerCopy() {
        runs.waitForText(rule, "压缩变小")
        rule.onNodeWithText("按方案开始整理").performClick()
        rule.onNodeWithText("确认开始整理").performClick()
        runs.answerNextRequest(rule, rule.activity, grant = true)

        runs.waitForText(rule, "本次整理已完成")
        rule.onNodeWithText("已删除 0 张，已压缩 1 张，跳过 0 张").assertExists()
        val (name, size) = runs.media.names().single()
        // Here the replacement's name carries the BPF22_ prefix ahead of the original name.
        assertEquals("BPF22_IMG_big.jpg", name)
        assertTrue(size < original.size)
        assertTrue(!runs.media.exists(big))

        // Ending the finished run closes the slimming screen.
        rule.onNodeWithText("结束这次整理").performClick()
        // Polls isFinishing for up to 10 s after the end button is clicked.
        rule.waitUntil(10_000) { rule.activity.isFinishing }
    }
}
