/*
 * Drives the phone dashboard's space review against three MediaStore items: two JPEGs padded to
 * 400_000 and 300_000 bytes, and a 200_000-byte PNG named as a screenshot. F22OrganizeRuns
 * delivers the screen's start commands to F22OrganizeService and answers its system delete
 * request. The tests cover a confirmed plan that deletes one photo, a refusal when a selected item
 * changed after it was shown, and a paused run found on reopen and abandoned.
 * F22DeleteExecution.load shows whether a run was stored.
 */
package com.example.bestphotoframe.ui.phone

import android.graphics.Color
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bestphotoframe.foundation.phone.F22Choice
import com.example.bestphotoframe.foundation.phone.F22DeleteExecution
import com.example.bestphotoframe.foundation.phone.F22SpaceAnalyzer
import com.example.bestphotoframe.stubs.ExifFdStandIn
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
    /**
     * These fields are set when the test class is built, before the rule launches the activity, so
     * the first scan already sees all three items.
     */
    private val runs = F22OrganizeRuns()
    private val old = runs.media.add("IMG_old.jpg", runs.jpeg(400_000, Color.rgb(40, 120, 220)))
    private val kept = runs.media.add("IMG_kept.jpg", runs.jpeg(300_000, Color.rgb(60, 170, 80)))
    private val shot = runs.media.add("Screenshot_1.png", ByteArray(200_000), "image/png")

    @get:Rule
    val rule = createAndroidComposeRule<PhoneDashboardActivity>()

    @After
    fun tearDown() = runs.close()

    @Test
    fun aConfirmedPlanDeletesThePhotosThroughTheSystemRequestAndShowsTheSummary() {
        // The screenshot waits for the user; the other two are kept by default.
        runs.waitForText(rule, "待你决定")
        // Nothing is set to be deleted at first, so the estimate starts at 0.0 MB.
        rule.onNodeWithText("预计可腾出 0.0 MB", substring = true).assertExists()
        rule.waitForIdle()
        saveScreenPng("phone-space-review")

        // The 400_000-byte photo shows as 0.4 MB under the phone-only group. Opening the group
        // reveals it by name.
        rule.onNodeWithText("只在手机里 · 0.4 MB").performClick()
        rule.onNodeWithText("IMG_old.jpg").assertExists()
        rule.onNodeWithText("从手机删除").performClick()
        // Choosing delete for that photo raises the estimate from 0.0 to 0.4 MB.
        runs.waitForText(rule, "预计可腾出 0.4 MB")

        rule.onNodeWithText("按方案开始整理").performClick()
        // The confirmation repeats the plan: one deletion and no compressions.
        rule.onNodeWithText("将删除 1 张、压缩 0 张", substring = true).assertExists()
        rule.onNodeWithText("确认开始整理").performClick()
        runs.answerNextRequest(rule, rule.activity, grant = true)

        runs.waitForText(rule, "本次整理已完成")
        rule.onNodeWithText("已删除 1 张，已压缩 0 张，跳过 0 张").assertExists()
        saveScreenPng("phone-space-review-finished")
        // Only the chosen photo is gone. The kept JPEG and the undecided screenshot remain.
        assertFalse(runs.media.exists(old))
        assertTrue(runs.media.exists(kept) && runs.media.exists(shot))

        // Closing the summary goes back to a fresh plan of what is left.
        rule.onNodeWithText("关闭").performClick()
        runs.waitForText(rule, "预计可腾出")
        // A new scan runs after closing, and the deleted photo's card no longer appears.
        rule.onNodeWithText("只在手机里 · 0.4 MB").assertDoesNotExist()
    }

    @Test
    fun aSelectionThatChangedSinceItWasShownIsRefused() {
        runs.waitForText(rule, "待你决定")
        // The screenshot is the first card; it is edited after the plan was shown.
        rule.onAllNodes(isToggleable()).onFirst().performClick()
        // Opening with "wt" truncates the file and leaves 10 bytes, so the screenshot no longer
        // matches the plan that was shown.
        runs.media.app.contentResolver.openOutputStream(shot, "wt")!!.use { it.write(ByteArray(10)) }
        rule.onNodeWithText("整理所选 1 张").performClick()
        rule.onNodeWithText("确认开始整理").performClick()
        runs.waitForText(rule, "所选照片已变化，请重新确认")
        // The refusal happens before any delete run is stored.
        assertNull(F22DeleteExecution(runs.media.app).load())
    }

    @Test
    fun anInterruptedRunFoundOnReopenCanBeAbandonedForAFreshPlan() {
        // An earlier run was waiting for the system dialog when the app was closed.
        val analyzer = F22SpaceAnalyzer(runs.media.app)
        // Scanning again before confirm gives the confirmed plan the DELETE choice for the old
        // photo. prepareNext then leaves the run mid-way.
        analyzer.setDecision(analyzer.scan().single { it.photo.uri == old }, F22Choice.DELETE)
        analyzer.confirm(analyzer.scan())
        F22DeleteExecution(runs.media.app).apply { beginFromConfirmedPlan(); prepareNext() }
        // Recreating the activity stands in for reopening the app with that run stored.
        rule.activityRule.scenario.recreate()

        runs.waitForText(rule, "上次整理还没完成")
        // A run found on reopen is stored as PAUSED rather than resumed.
        assertEquals(F22DeleteExecution.Phase.PAUSED, F22DeleteExecution(runs.media.app).load()!!.phase)
        rule.onNodeWithText("放弃旧任务，重新开始").performClick()
        rule.onNodeWithText("确认放弃旧任务并重新扫描").performClick()
        // After abandoning, the fresh plan deletes nothing, and the old photo was never removed.
        rule.waitUntil(20_000) { rule.onAllNodesWithText("上次整理还没完成").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("删除 0 张", substring = true).assertExists()
        assertTrue(runs.media.exists(old))
    }
}
