/*
 * Walks the phone dashboard's home tab into its space screen, over the photos, transfer history
 * and 64 GB / 10 GB storage that SpaceTestSides seeds. It checks the storage line and the count of
 * frame-held photos, and that the two entry buttons start the cleanup review and organizer
 * activities. It then checks that quick release, once its system delete request is granted, leaves
 * only the phone-only cake.jpg.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The HOME tab's space screen: storage, quick release, and the ways to cleanup review and organizer. */
class PhoneHomeSpaceTest : SpaceTestSides() {
    @Test
    fun homeTabReachesQuickReleaseCleanupReviewAndOrganizer() {
        launch<PhoneDashboardActivity>(Intent(app, PhoneDashboardActivity::class.java))
        waitForText("腾出空间")
        saveScreenPng("phone-home-tab")
        rule.onNodeWithText("腾出空间").performClick()
        waitForText("有 2 张照片已存到相框")
        rule.onNodeWithText("可用 10.0 GB / 共 64.0 GB").assertExists()
        saveScreenPng("phone-home-space")
        rule.onNodeWithText("先看看").performScrollTo().performClick()
        // nextStartedActivity takes the recorded intent off the shadow's queue, so the assertion
        // after the next click sees only the organizer start.
        assertEquals(PhoneCleanupReviewActivity::class.java.name, shadowOf(activity()).nextStartedActivity.component!!.className)
        rule.onNodeWithText("开始分批整理").performScrollTo().performClick()
        assertEquals(PhoneOrganizerActivity::class.java.name, shadowOf(activity()).nextStartedActivity.component!!.className)

        rule.onNodeWithText("一键腾出空间").performScrollTo().performClick()
        inDialog("一键腾出空间").performClick()
        media.answerDeleteRequest(activity(), grant = true)
        waitForText("空间已腾出")
        saveScreenPng("phone-home-space-released")
        assertEquals(setOf("cake.jpg"), phoneNames())
    }
}
