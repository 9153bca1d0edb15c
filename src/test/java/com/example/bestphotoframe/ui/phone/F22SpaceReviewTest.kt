package com.example.bestphotoframe.ui.phone

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bestphotoframe.stubs.ExifFdStandIn
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The space review on the HOME tab: plan, one changed choice, confirm, system delete, summary. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ExifFdStandIn::class])
class F22SpaceReviewTest {
    private val runs = F22OrganizeRuns()
    private val old = runs.media.add("IMG_old.jpg", ByteArray(400_000))
    private val kept = runs.media.add("IMG_kept.jpg", ByteArray(300_000))
    private val shot = runs.media.add("Screenshot_1.png", ByteArray(200_000), "image/png")

    @get:Rule
    val rule = createAndroidComposeRule<PhoneDashboardActivity>()

    @After
    fun tearDown() = runs.close()

    @Test
    fun aConfirmedPlanDeletesThePhotosThroughTheSystemRequestAndShowsTheSummary() {
        // The screenshot waits for the user; the other two are kept by default.
        runs.waitForText(rule, "待你决定")
        rule.onNodeWithText("预计可腾出 0.0 MB", substring = true).assertExists()
        rule.waitForIdle()
        saveScreenPng("phone-space-review")

        rule.onNodeWithText("只在手机里 · 0.4 MB").performClick()
        rule.onNodeWithText("IMG_old.jpg").assertExists()
        rule.onNodeWithText("从手机删除").performClick()
        runs.waitForText(rule, "预计可腾出 0.4 MB")

        rule.onNodeWithText("按方案开始整理").performClick()
        rule.onNodeWithText("将删除 1 张、压缩 0 张", substring = true).assertExists()
        rule.onNodeWithText("确认开始整理").performClick()
        runs.answerNextRequest(rule, rule.activity, grant = true)

        runs.waitForText(rule, "本次整理已完成")
        rule.onNodeWithText("已删除 1 张，已压缩 0 张，跳过 0 张").assertExists()
        saveScreenPng("phone-space-review-finished")
        assertFalse(runs.media.exists(old))
        assertTrue(runs.media.exists(kept) && runs.media.exists(shot))

        // Closing the summary goes back to a fresh plan of what is left.
        rule.onNodeWithText("关闭").performClick()
        runs.waitForText(rule, "预计可腾出")
        rule.onNodeWithText("只在手机里 · 0.4 MB").assertDoesNotExist()
    }
}
