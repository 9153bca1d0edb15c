/*
 * Drives PhoneFrameGalleryActivity against a paired FrameSide and checks results in the frame's
 * own stores through frame.context. One test hides a photo, creates an album, filters and selects
 * into it, plays it and saves a note. Others cover an unannounced frame shown as offline, an
 * untrusted frame paired from the gallery, a hide that keeps the grid in place, and a content
 * reset that clears the phone's transfer history for that frame only. The waiting helpers allow 20
 * s, and on timeout they save a screenshot named from the text's hash before failing with that
 * text.
 */
package com.example.bestphotoframe.ui.phone

import android.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import com.example.bestphotoframe.foundation.io
import com.example.bestphotoframe.foundation.organization.FramePlaybackSelectionStore
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository
import com.example.bestphotoframe.foundation.reset.FrameContentResetManager
import com.example.bestphotoframe.foundation.transfer.FrameInboxRepository
import com.example.bestphotoframe.foundation.transfer.FrameMediaStatus
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// At 360dp Robolectric leaves a dialog with a text field waiting for layout for ever; 320dp does not.
@Config(qualifiers = "w320dp-h700dp-xhdpi")
class PhoneFrameGalleryTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val frame = FrameSide()

    @After
    fun tearDown() = frame.close()

    /**
     * Idles before announcing so the screen is running when the frame becomes discoverable, and
     * the offline test skips the announce.
     */
    private fun open(announce: Boolean = true): ActivityScenario<PhoneFrameGalleryActivity> {
        val scenario = ActivityScenario.launch<PhoneFrameGalleryActivity>(
            PhoneFrameGalleryActivity.intent(frame.app, frame.deviceId, "客厅相框", null),
        )
        rule.waitForIdle()
        if (announce) frame.announce()
        return scenario
    }

    private fun waitFor(text: String) = try {
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        rule.waitForIdle()
        saveScreenPng("debug_" + text.hashCode())
        throw AssertionError("waiting for $text", e)
    }

    private fun click(text: String) {
        waitFor(text)
        // A label can repeat across cards, so the first match is clicked.
        rule.onAllNodesWithText(text).onFirst().performClick()
    }

    // The grid reloads after album and batch changes on the frame; a tap that lands in the reload is repeated.
    private fun clickUntilShown(text: String, shown: String) = try {
        // The tap sits inside the wait's condition, so it repeats on each poll while shown is
        // absent and text is present, and it stops as soon as shown appears as a substring.
        rule.waitUntil(20_000) {
            val isShown = rule.onAllNodesWithText(shown, substring = true).fetchSemanticsNodes().isNotEmpty()
            if (!isShown && rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) {
                rule.onAllNodesWithText(text).onFirst().performClick()
            }
            isShown
        }
    } catch (e: Throwable) {
        saveScreenPng("debug_" + shown.hashCode())
        throw AssertionError("tapping $text for $shown", e)
    }

    @Test
    fun photosAreListedThenOneHiddenTwoAlbumedAndPlayedAndANoteSaved() {
        val found = frame.start().pairPhone()
        frame.sendPhotos(found, Color.RED, Color.GREEN, Color.BLUE)
        open()
        waitFor("相框里共 3 项")
        // Cards are counted by content descriptions containing "photo", one per sent photo.
        rule.waitUntil(20_000) { photoCards() == 3 }
        rule.waitForIdle()
        saveScreenPng("phone_frame_gallery")

        // Hide one photo from its card.
        click("\u22ef")
        click("不在相框展示")
        // Waits until exactly one inbox item on the frame is hidden, then keeps that item to check
        // the album later.
        rule.waitUntil(20_000) { FrameInboxRepository(frame.context).list().count { FrameMediaStatus.isHidden(it.status) } == 1 }
        val hidden = FrameInboxRepository(frame.context).list().single { FrameMediaStatus.isHidden(it.status) }

        // Create an album, then add the two visible photos to it.
        clickUntilShown("管理相册", "新建相册")
        rule.waitForIdle()
        saveScreenPng("phone_frame_gallery_albums")
        click("新建相册")
        // The name field is found by its label and its text is replaced rather than appended to.
        rule.onNode(hasSetTextAction() and hasText("相册名称")).performTextReplacement("海边")
        click("保存")
        waitFor("相框里共 3 项")
        clickUntilShown("筛选", "全部类型")
        // The showing-only filter drops the hidden photo, so 2 cards remain, and reset brings back
        // 3.
        rule.onNodeWithText("展示中", substring = true).performClick()
        rule.waitForIdle()
        saveScreenPng("phone_frame_gallery_filter")
        rule.onNodeWithText("\u2713  展示中").assertExists()
        rule.waitUntil(20_000) { photoCards() == 2 }
        click("重置")
        rule.waitUntil(20_000) { photoCards() == 3 }
        // Showing-only is chosen again and back closes the filter, so select-all picks just the 2
        // visible photos.
        clickUntilShown("筛选", "全部类型")
        rule.onNodeWithText("\u2713  全部").assertExists()
        rule.onNodeWithText("展示中", substring = true).performClick()
        Espresso.pressBack()
        click("全选")
        waitFor("已选 2 项")
        click("更多操作")
        click("加入相册")
        // The only toggle is the single album just created.
        rule.onNode(isToggleable()).performClick()
        click("加入所选相册")
        rule.waitUntil(20_000) { albumPhotos("海边").size == 2 }
        // The album must hold the two visible photos and not the hidden one.
        assertTrue(hidden.mediaId !in albumPhotos("海边"))

        // Play that album on the frame, once out of selection.
        clickUntilShown("取消", "相框里共 3 项")
        clickUntilShown("管理相册", "播放这个相册")
        click("播放这个相册")
        // Playing must set the frame's active album to the only album there.
        val album = PhotoOrganizationRepository(frame.context).listAlbums().single()
        rule.waitUntil(20_000) { FramePlaybackSelectionStore(frame.context).getActiveAlbumId() == album.albumId }
        click("关闭")

        // Save a note on a photo.
        click("\u22ef")
        click("添加备注")
        // The note dialog has a single text field.
        rule.onNode(hasSetTextAction()).performTextReplacement("第一次看海")
        click("保存备注")
        waitFor("有备注")
        rule.waitForIdle()
        saveScreenPng("phone_frame_gallery_done")
    }

    @Test
    fun aFrameNotFoundIsOfflineAndAnUntrustedOneIsPairedFromTheGallery() {
        frame.start()
        open(announce = false)
        // Started but never announced, the frame reads as offline.
        waitFor("相框不在线，请确认手机和相框连接同一个 Wi-Fi")

        frame.announce()
        // Once announced, the frame is found but not trusted, and rescanning leads into the same
        // code confirmation as the claim screen, which the frame's confirm finishes.
        waitFor("尚未连接相框")
        click("重新扫码")
        click("数字一致，确认连接")
        waitFor("本机已确认，等待 Pad 确认…")
        frame.runtime.pairingManager.confirmCurrentPairing()
        // A freshly paired frame has no photos.
        waitFor("相框里共 0 项")
    }

    private fun photoCards() = rule.onAllNodesWithContentDescription("photo", substring = true).fetchSemanticsNodes().size

    @Test
    @Config(qualifiers = "w320dp-h480dp-xhdpi")
    fun hidingAPhotoFromItsCardKeepsTheGridWhereItWas() {
        val found = frame.start().pairPhone()
        // Twelve photos in distinct colours, with the red component stepping by 20 from 0 to 220.
        frame.sendPhotos(found, *IntArray(12) { Color.rgb(20 * it, 120, 200) })
        open()
        waitFor("相框里共 12 项")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(12) // the day's header, then 12 cards
        // Waits until photo0.jpg's card is composed at the scrolled position, and then the last
        // menu button on screen is tapped.
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription("photo0.jpg").fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodesWithText("\u22ef").onLast().performClick()
        click("不在相框展示")
        rule.waitUntil(20_000) { FrameInboxRepository(frame.context).list().any { FrameMediaStatus.isHidden(it.status) } }
        Thread.sleep(1_000) // time enough for a reload of the whole grid
        rule.waitForIdle()
        // After the hide and the reload, photo0.jpg must still be on screen rather than the grid
        // jumping back.
        rule.onNodeWithContentDescription("photo0.jpg").assertIsDisplayed()
    }

    private fun albumMedia(albumId: String): Set<String> =
        PhotoOrganizationRepository(frame.context).listPhotosForAlbum(albumId).map { it.mediaId }.toSet()

    /**
     * Returns an empty set when no album, or more than one album, has that name, so polling can
     * start before the album exists.
     */
    private fun albumPhotos(name: String): Set<String> =
        PhotoOrganizationRepository(frame.context).listAlbums().singleOrNull { it.name == name }
            ?.let { albumMedia(it.albumId) }.orEmpty()

    @Test
    fun frameContentResetClearsThePhonesTransferHistoryForThatFrameOnly() {
        val found = frame.start().pairPhone()
        frame.sendPhotos(found, Color.RED)
        val history = TransferHistoryRepository(frame.app)
        // One history record for this frame and one for another device id.
        history.markTransferred(frame.deviceId, "a".repeat(64), "photo0.jpg", 100)
        history.markTransferred("another-frame-device", "b".repeat(64), "photo1.jpg", 100)

        var scenario = open()
        waitFor("相框里共 1 项")
        scenario.close()
        // Opening the gallery while the frame still has content keeps this frame's record.
        assertTrue(TransferHistoryRepository(frame.app).hasTransferred(frame.deviceId, "a".repeat(64)))

        // The reset runs on the frame side, and after the gallery is reopened only this frame's
        // record must be gone.
        io { FrameContentResetManager(frame.context).clearAllContent() }
        scenario = open()
        waitFor("相框里共 0 项")
        val after = TransferHistoryRepository(frame.app)
        assertTrue(!after.hasTransferred(frame.deviceId, "a".repeat(64)))
        assertTrue(after.hasTransferred("another-frame-device", "b".repeat(64)))
        scenario.close()
    }
}
