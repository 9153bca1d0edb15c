/*
 * Runs the cleanup review and the organizer over the photos seeded by SpaceTestSides, where beach
 * and garden are marked as on a frame and cake is not. Each test deletes one picked photo after
 * granting the system request. It then checks what is left in the MediaStore and which source keys
 * PhoneOrganizerStore records as organized.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerStore
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.Assert.assertEquals
import org.junit.Test

/** Cleanup review and the organizer over the MediaStore stand-in. */
class PhoneSpaceCleanupTest : SpaceTestSides() {
    @Test
    fun cleanupReviewDeletesChosenPhotosOnAFrameAndKeepMarksTheRestSeen() {
        launch<PhoneCleanupReviewActivity>(PhoneCleanupReviewActivity.newIntent(app, null))
        // Only the two frame-held photos are unseen, and cake.jpg is not offered.
        waitForText("未查看（2）")
        waitForPhoto("beach.jpg")
        rule.onNodeWithText("cake.jpg").assertDoesNotExist()
        rule.onNodeWithContentDescription("beach.jpg").performClick()
        waitForText("删除所选（1）")
        saveScreenPng("phone-cleanup-review")
        rule.onNodeWithText("删除所选（1）").performClick()
        media.answerDeleteRequest(activity(), grant = true)
        waitForText("未查看（1）")
        assertEquals(setOf("garden.jpg", "cake.jpg"), phoneNames())

        val gardenKey = keyOf("garden.jpg")
        // Keeping all marks garden as seen, so its key becomes the only organized key.
        rule.onNodeWithText("全部保留").performClick()
        waitForText("已查看（1）")
        assertEquals(setOf(gardenKey), PhoneOrganizerStore(app).loadOrganizedKeys())
        saveScreenPng("phone-cleanup-review-kept")
    }

    @Test
    fun organizerDeletesPickedPhotosAndMovesTheRestToOrganized() {
        // The phone-only scope counts just cake; switching to frame-held gives 2 and switching to
        // all gives 3.
        launch<PhoneOrganizerActivity>(PhoneOrganizerActivity.newIntent(app, PhoneCleanupScope.PHONE_ONLY))
        waitForText("下一批 1 张")
        rule.onNodeWithText("已存相框").performClick()
        waitForText("下一批 2 张")
        rule.onNodeWithText("全部").performClick()
        waitForText("下一批 3 张")
        rule.onNodeWithText("开始分批整理").performClick()
        waitForPhoto("garden.jpg")
        rule.onNodeWithContentDescription("garden.jpg").performClick()
        rule.waitForIdle()
        saveScreenPng("phone-organizer-batch")
        rule.onNodeWithText("删除并继续").performClick()
        inDialog("删除并继续").performClick()
        media.answerDeleteRequest(activity(), grant = true)
        waitForText("这一批整理完了")
        saveScreenPng("phone-organizer-done")
        assertEquals(setOf("beach.jpg", "cake.jpg"), phoneNames())
        assertEquals(setOf(keyOf("beach.jpg"), keyOf("cake.jpg")), PhoneOrganizerStore(app).loadOrganizedKeys())
        // Taken before the closing click so that the wait below checks this organizer instance.
        val organizer = activity()
        inDialog("今天先到这里").performClick()
        rule.waitUntil(5_000) { organizer.isFinishing }
    }
}
