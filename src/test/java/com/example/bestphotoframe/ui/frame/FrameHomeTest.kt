/*
 * Runs FrameHomeActivity in a large landscape configuration and drives its slideshow, manage home
 * and content management by text and content description. The rule chain runs FrameHostRule first,
 * then the consent, and only then the activity rule that launches FrameHomeActivity. Photos arrive
 * through receivePhoto and are found by their displayName used as content description. Results are
 * checked on screen and in the stores the screens write: FrameInboxRepository,
 * PhotoOrganizationRepository and FramePlaybackSelectionStore. Separate helpers handle plain
 * clicks, clicks inside a dialog, and clicks that must land above the ad banner view.
 */
package com.example.bestphotoframe.ui.frame

import android.graphics.Color
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.hasScrollAction
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.organization.FramePlaybackSelectionStore
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.privacy.AppPrivacyConsentStore
import com.example.bestphotoframe.foundation.transfer.FrameInboxRepository
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class FrameHomeTest {
    /**
     * Not annotated as a rule; it joins the chain last, so the activity starts only after the host
     * rule and the consent have run.
     */
    private val compose = createAndroidComposeRule<FrameHomeActivity>()

    // Consent was given before the frame home opens, so its ad banner shows (no frame is ad-free yet).
    private val consent = object : ExternalResource() {
        override fun before() = AppPrivacyConsentStore(ApplicationProvider.getApplicationContext()).agree()
    }

    /**
     * Inner rules start after outer ones and end before them, so the activity is torn down before
     * the host rule cleans up.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(FrameHostRule()).around(consent).around(compose)

    /**
     * The context is read through the activity, so it is only usable once the compose rule has
     * launched it, that is, inside a test.
     */
    private val app get() = compose.activity.applicationContext

    /**
     * Requiring a click action picks the clickable node rather than a plain label with the same
     * text.
     */
    private fun click(text: String) = compose.onNode(hasText(text) and hasClickAction()).performClick()

    /**
     * Limiting the match to nodes under a dialog tells a dialog button apart from a screen button
     * with the same text, as with 新建相册.
     */
    private fun clickInDialog(text: String) =
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()

    // The ad banner is a view over the bottom of the content: a real tap reaches only what it leaves uncovered.
    private fun tapAboveBanner(text: String) {
        val node = compose.onNode(hasText(text) and hasClickAction())
        val content = compose.activity.requireViewById<ViewGroup>(android.R.id.content)
        // The last child of the content frame is taken as the banner, and its window y coordinate
        // is the banner's top edge.
        val bannerTop = IntArray(2).also { content.getChildAt(content.childCount - 1).getLocationInWindow(it) }[1]
        // Fails unless the content holds exactly two children and the node's bottom is at or above
        // the banner top, because a semantics click would also reach a node the banner covers.
        assertTrue(content.childCount == 2 && node.fetchSemanticsNode().boundsInWindow.bottom <= bannerTop)
        node.performClick()
    }

    private fun showsPhoto(item: InboxMediaItem) = hasContentDescription(item.displayName)

    // Slideshow controls -> "管理相框".
    private fun openManageHome(shown: InboxMediaItem) {
        // Tapping the shown photo brings up the slideshow controls that lead to the manage home.
        compose.waitFor(showsPhoto(shown))
        compose.onNode(showsPhoto(shown)).performClick()
        click("管理相框")
        compose.waitFor(hasText("返回播放"))
    }

    private fun scrollHomeTo(text: String) =
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun receivedPhotoShowsInTheSlideshowWithItsSavedNote() {
        val photo = receivePhoto(app, "sunset", Color.rgb(230, 120, 40))

        compose.waitFor(showsPhoto(photo))
        compose.runOnUiThread { saveScreenPng("frame_home_slideshow") }

        compose.onNode(showsPhoto(photo)).performClick()
        // The note action goes through tapAboveBanner, so the test fails if the banner would hide
        // it.
        tapAboveBanner("添加备注")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("海边的黄昏")
        clickInDialog("保存备注")

        compose.waitFor(hasText("备注：海边的黄昏"))
        // The note is checked in the repository as well as on screen.
        assertEquals("海边的黄昏", PhotoOrganizationRepository(app).getPhotoMetadata(photo.mediaId).note)
        compose.runOnUiThread { saveScreenPng("frame_home_details") }
    }

    @Test
    fun albumCreatedOnTheFrameHoldsTheAddedPhotoAndPlaysIt() {
        val beach = receivePhoto(app, "beach", Color.rgb(40, 120, 220))
        val garden = receivePhoto(app, "garden", Color.rgb(60, 170, 80))
        openManageHome(beach)

        click("新建相册")
        // The first text field in the dialog takes the album name.
        compose.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextInput("旅行")
        clickInDialog("新建相册")
        // The album line reads name · count (hidden count), so 0 and 0 confirm a new, empty album.
        compose.waitFor(hasText("旅行 · 0 张（0 张已隐藏）"))

        click("管理内容")
        click("多选")
        compose.waitFor(showsPhoto(beach))
        compose.onNode(showsPhoto(beach)).performClick()
        click("将所选照片加入相册")
        // The dialog's single toggleable is taken as the album's checkbox; onNode fails if there
        // are several.
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        clickInDialog("加入所选相册")
        compose.waitGone(isDialog())
        // The album's photo list in the repository must hold exactly the one selected photo.
        assertEquals(listOf(beach.mediaId), albumMediaIds("旅行"))

        click("返回")
        // Back on the manage home, the count has become 1 with none hidden.
        compose.waitFor(hasText("旅行 · 1 张（0 张已隐藏）"))
        click("查看相册照片")
        compose.waitFor(showsPhoto(beach))
        compose.runOnUiThread { saveScreenPng("frame_album_page") }

        click("播放这个相册")
        compose.waitFor(hasText("正在播放"))
        click("返回")
        scrollHomeTo("返回播放")
        click("返回播放")

        compose.waitFor(showsPhoto(beach))
        // No garden nodes shows that playback is limited to the album, and the stored active album
        // id must be that album's.
        assertEquals(0, compose.onAllNodes(showsPhoto(garden)).fetchSemanticsNodes().size)
        assertEquals(album("旅行").albumId, FramePlaybackSelectionStore(app).getActiveAlbumId())
    }

    @Test
    fun hiddenPhotoIsRestoredAndADeletedOneLeavesTheFrame() {
        val lake = receivePhoto(app, "lake", Color.rgb(30, 90, 160))
        val hill = receivePhoto(app, "hill", Color.rgb(120, 160, 60))
        openManageHome(lake)
        click("管理内容")
        // The count is matched as a substring, since the label may carry more text.
        compose.waitFor(hasText("展示中 2", substring = true))
        compose.waitFor(showsPhoto(lake))
        compose.waitFor(showsPhoto(hill))
        compose.runOnUiThread { saveScreenPng("frame_manage_media") }

        click("多选")
        compose.onNode(showsPhoto(lake)).performClick()
        click("批量隐藏")
        compose.waitFor(hasText("已隐藏 1"))
        // Hiding sets the inbox status to SAVED_ONLY; restoring below brings back FRAME_INCLUDED.
        assertEquals("SAVED_ONLY", FrameInboxRepository(app).find(lake.mediaId)?.status)

        click("已隐藏 1")
        compose.waitFor(showsPhoto(lake))
        compose.onNode(showsPhoto(lake)).performClick()
        click("批量恢复展示")
        compose.waitFor(hasText("展示中 2", substring = true))
        assertEquals("FRAME_INCLUDED", FrameInboxRepository(app).find(lake.mediaId)?.status)

        click("展示中 2")
        compose.waitFor(showsPhoto(hill))
        compose.onNode(showsPhoto(hill)).performClick()
        click("批量删除")
        // Deletion needs a confirmation, and afterwards the photo has no inbox record at all.
        clickInDialog("确认删除")
        compose.waitFor(hasText("展示中 1", substring = true))
        assertNull(FrameInboxRepository(app).find(hill.mediaId))
    }

    @Test
    fun photoOpenedInManageContentTakesANoteAndLeavesTheSlideshow() {
        val photo = receivePhoto(app, "meadow", Color.rgb(110, 180, 70))
        openManageHome(photo)
        click("管理内容")
        compose.waitFor(showsPhoto(photo))
        compose.onNode(showsPhoto(photo)).performClick()

        // assertIsDisplayed makes sure the action is on screen, not just in the tree, before it is
        // clicked.
        compose.onNode(hasText("添加备注") and hasClickAction()).assertIsDisplayed().performClick()
        // The note dialog, over the photo's own dialog, offers the same action again.
        compose.onNode(hasText("添加备注") and hasAnyAncestor(hasAnyDescendant(hasText("照片备注")))).performClick()
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("草地野餐")
        clickInDialog("保存备注")
        compose.waitFor(hasText("备注：草地野餐"))
        assertEquals("草地野餐", PhotoOrganizationRepository(app).getPhotoMetadata(photo.mediaId).note)
        compose.runOnUiThread { saveScreenPng("frame_manage_photo") }

        compose.onNode(hasText("不在相框展示") and hasClickAction()).assertIsDisplayed().performClick()
        // The test waits on the store, up to 15 s, because the status is written some time after
        // the click.
        compose.waitUntil(15_000) { FrameInboxRepository(app).find(photo.mediaId)?.status == "SAVED_ONLY" }
    }

    @Test
    fun batchStopsAtAPhotoThatVanishedAndKeepsTheRestSelected() {
        val kept = receivePhoto(app, "kept", Color.rgb(200, 60, 60))
        val vanished = receivePhoto(app, "vanished", Color.rgb(60, 60, 200))
        openManageHome(kept)
        click("管理内容")
        click("多选")
        compose.waitFor(showsPhoto(vanished))
        compose.onNode(showsPhoto(vanished)).performClick()
        compose.waitFor(showsPhoto(kept))
        compose.onNode(showsPhoto(kept)).performClick()
        // Gone from the inbox behind the screen's back: the batch stops at it, before the kept one.
        FrameInboxRepository(app).remove(vanished.mediaId)

        click("批量隐藏")

        compose.waitFor(hasText("部分项目操作失败，请重试"))
        // One item is left selected, the kept photo, and its status is still FRAME_INCLUDED
        // because the batch stopped before it.
        compose.waitFor(hasText("已选 1 项"))
        assertEquals("FRAME_INCLUDED", FrameInboxRepository(app).find(kept.mediaId)?.status)
    }

    @Test
    fun clearAllContentEmptiesTheFrameAfterBothConfirmations() {
        val photo = receivePhoto(app, "old", Color.rgb(90, 90, 90))
        openManageHome(photo)

        scrollHomeTo("清空相框内容")
        click("清空相框内容")
        clickInDialog("继续")
        compose.waitFor(hasText("最后确认：清空全部内容？"))
        // After only the first confirmation nothing is deleted, and the one photo is still
        // counted.
        assertEquals(1, FrameInboxRepository(app).count())
        clickInDialog("确认清空")

        // Waiting for either the success or the failure text, up to 30 s, lets the next line
        // report which one appeared.
        compose.waitUntil(30_000) {
            compose.onAllNodes(hasText("相框内容已清空") or hasText("清空失败")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("相框内容已清空").assertExists()
        assertEquals(0, FrameInboxRepository(app).count())
        // The OK button is looked up through the platform string, so it matches the configured
        // language.
        clickInDialog(app.getString(android.R.string.ok))
        scrollHomeTo("返回播放")
        click("返回播放")
        // With the inbox empty, the slideshow shows its empty-frame hint.
        compose.onNodeWithText("相框里还没有照片。用手机连接相框后，就可以把照片发送过来。").assertExists()
    }

    @Test
    fun manageHomeLeadsToFamilyStatusAndTheDeviceGalleryBesideTheAdFreeCard() {
        val photo = receivePhoto(app, "porch", Color.rgb(150, 100, 200))
        openManageHome(photo)

        scrollHomeTo("家庭与设备")
        click("家庭与设备")
        // Each nextStartedActivity call takes the next recorded start from the shadow, so the two
        // checks see the two starts in turn.
        assertEquals(FrameFamilyStatusActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
        scrollHomeTo("本机相册")
        click("本机相册")
        assertEquals(FrameSystemGalleryActivity::class.java.name, shadowOf(compose.activity).nextStartedActivity.component?.className)
        scrollHomeTo("永久免广告")
        // The ad-free card is only checked to be present in the scrolled list.
        compose.onNodeWithText("永久免广告").assertExists()
    }

    /**
     * single fails the test when no album, or more than one album, has that name.
     */
    private fun album(name: String) = PhotoOrganizationRepository(app).listAlbums().single { it.name == name }

    private fun albumMediaIds(name: String) =
        PhotoOrganizationRepository(app).listPhotosForAlbum(album(name).albumId).map { it.mediaId }
}
