/*
 * Runs the photo library activity over a FrameSide that seeds three photos and a video before the
 * rule launches it. The tests check the grid and viewer, the tools sheet's filters, and selection
 * by long press, check corner and drag. They also cover sending a selection to a frame found over
 * the LAN after pairing, the cap of 100 items for one sync of untransferred photos, and deletion
 * that happens only when the system request is granted. Shared helpers wait on substring text,
 * find grid cells by the file name in their content description and scope clicks to dialogs.
 */
package com.example.bestphotoframe.ui.phone

import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.example.bestphotoframe.foundation.transfer.FrameInboxRepository
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhonePhotoLibraryActivityTest {
    // Built before the rule launches the activity, so the library finds these in the MediaStore.
    private val sides = FrameSide().apply {
        // Dates descend from beach to clip, and the viewer's position counter follows that order:
        // garden opens as "2 / 4" and cake as "3 / 4".
        addPhoto("beach.jpg", 1_700_000_400, color = android.graphics.Color.rgb(40, 120, 220))
        addPhoto("garden.jpg", 1_700_000_300, color = android.graphics.Color.rgb(60, 170, 80))
        // Drawn 480 px wide, which the viewer later reports as "480 × 360".
        addPhoto("cake.jpg", 1_700_000_200, sizePx = 480)
        addVideo("clip.mp4", 1_700_000_100)
    }

    @get:Rule
    val rule = createAndroidComposeRule<PhonePhotoLibraryActivity>()

    @After
    fun tearDown() = sides.close()

    /**
     * substring = true lets "共 4 项" also match the longer "显示 4 项，共 4 项"; waitUntil throws after
     * 20 s without a match.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun cell(name: String): SemanticsNodeInteraction = rule.onNodeWithContentDescription(name)

    /**
     * Only the four seeded names are checked, so extra photos added by a test never appear in this
     * set.
     */
    private fun shownCells(): Set<String> = listOf("beach.jpg", "garden.jpg", "cake.jpg", "clip.mp4")
        .filter { rule.onAllNodesWithContentDescription(it).fetchSemanticsNodes().isNotEmpty() }.toSet()

    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    // Taps the check corner of a cell, which toggles it once a selection exists.
    private fun tapCheckCorner(name: String) = cell(name).performTouchInput { click(Offset(width - 12f, 12f)) }

    // The library's own discovery hears the frame's advertisement; its chooser then lists it.
    private fun chooseFrame() {
        // The !! throws unless the frame's LAN manager already holds a registered service name.
        val frameName = sides.runtime.lanManager.state.value.registeredServiceName!!
        rule.waitUntil(20_000) {
            // Announcing on every poll resends the advertisement until the chooser lists the
            // frame's name.
            sides.announce()
            rule.onAllNodesWithText(frameName).fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText(frameName).performClick()
    }

    @Test
    fun libraryShowsTheMediaStorePhotosAndVideos() {
        waitForText("共 4 项")
        assertEquals(setOf("beach.jpg", "garden.jpg", "cake.jpg", "clip.mp4"), shownCells())
        rule.onNodeWithText("视频").assertExists()
        rule.onNodeWithText("照片").assertExists() // the bottom navigation's current tab
        rule.waitForIdle()
        saveScreenPng("phone-library-grid")

        cell("cake.jpg").performClick()
        waitForText("3 / 4")
        rule.onNodeWithText("480 × 360", substring = true).assertExists()
        rule.onNodeWithText("未传到相框").assertExists()
        rule.waitForIdle()
        saveScreenPng("phone-library-viewer")
    }

    @Test
    fun filtersAndMediaTypeChangeTheGrid() {
        waitForText("共 4 项")
        rule.onNodeWithText("工具").performClick()
        rule.waitForIdle()
        saveScreenPng("phone-library-tools")
        rule.onNodeWithText("视频").performClick()
        rule.onNodeWithText("完成").performClick()
        // Only clip.mp4 passes the video filter, so 1 of the 4 items is shown.
        waitForText("显示 1 项，共 4 项")
        assertEquals(setOf("clip.mp4"), shownCells())

        // Nothing is on a frame yet, so "on frame" is empty and "phone only" holds everything.
        rule.onNodeWithText("工具").performClick()
        rule.onNodeWithText("已在相框").performClick()
        rule.onNodeWithText("完成").performClick()
        waitForText("没有符合条件的照片或视频")
        rule.onNodeWithText("工具").performClick()
        rule.onNodeWithText("重置").performClick()
        rule.onNodeWithText("仅在手机").performClick()
        rule.onNodeWithText("完成").performClick()
        waitForText("显示 4 项，共 4 项")
    }

    @Test
    fun selectedPhotosGoToThePairedFrameAndShowAsOnFrame() {
        waitForText("共 4 项")
        sides.start().pairPhone()
        assertEquals(0, rule.onAllNodesWithText("传到相框").fetchSemanticsNodes().size) // nothing selected, nothing to send

        // The long press starts the selection; after it, tapping a cell's check corner toggles
        // that cell, which brings the count to 3.
        cell("beach.jpg").performTouchInput { longClick() }
        waitForText("已选 1 项")
        tapCheckCorner("garden.jpg")
        tapCheckCorner("cake.jpg")
        waitForText("已选 3 项")
        rule.waitForIdle()
        saveScreenPng("phone-library-selection")
        rule.onNodeWithText("传到相框").performClick()
        chooseFrame()

        waitForText("传送结束：成功 3 项，失败 0 项")
        // Reads the frame's inbox through the frame side's context to confirm that the three
        // photos arrived under their display names.
        val inbox = FrameInboxRepository(sides.context).list()
        assertEquals(setOf("beach.jpg", "garden.jpg", "cake.jpg"), inbox.map { it.displayName }.toSet())
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("工具").performClick()
        rule.onNodeWithText("已在相框").performClick()
        rule.onNodeWithText("关闭").performClick() // "完成" may sit under the transfer snackbar
        // Polls until the grid shows exactly the three sent files, with clip.mp4 left out.
        rule.waitUntil(20_000) { shownCells() == setOf("beach.jpg", "garden.jpg", "cake.jpg") }
        rule.waitForIdle()
        saveScreenPng("phone-library-on-frame")
    }

    @Test
    fun aDragRangeThatShrinksBackReleasesThePhotosItLeaves() {
        waitForText("共 4 项")
        // Offsets in performTouchInput are local to the beach cell, so the other cells' centres
        // are taken relative to its top-left corner.
        val origin = cell("beach.jpg").fetchSemanticsNode().boundsInRoot.topLeft
        fun centreOf(name: String) = cell(name).fetchSemanticsNode().boundsInRoot.center - origin
        val garden = centreOf("garden.jpg")
        val cake = centreOf("cake.jpg")
        cell("beach.jpg").performTouchInput {
            down(center)
            // Eight 100 ms moves on the spot hold the press for 800 ms before the drag begins.
            repeat(8) { moveTo(center, delayMillis = 100) } // held past the long press
            // The drag reaches cake, so the range covers beach, garden and cake, then falls back
            // to garden; "已选 2 项" proves that cake was released.
            listOf(cake, cake, garden, garden).forEach { moveTo(it, delayMillis = 50) }
            up()
        }
        waitForText("已选 2 项")
    }

    @Test
    fun syncUntransferredSendsAtMostOneHundredAtATime() {
        (1..98).forEach { sides.addPhoto("extra$it.jpg", 1_600_000_000L + it, sizePx = 8, color = android.graphics.Color.rgb(it, 255 - it, 2 * it)) }
        // The extras are added after launch, so the activity is recreated to load them.
        rule.activityRule.scenario.recreate()
        waitForText("共 102 项")
        sides.start().pairPhone()

        rule.onNodeWithText("传送未传的照片").performClick()
        inDialog("开始").performClick()
        chooseFrame()

        // More than 100 untransferred items exist, yet the run must report exactly 100 sent; the
        // longer timeout allows for the size of the batch.
        rule.waitUntil(120_000) { rule.onAllNodesWithText("传送结束：成功 100 项，失败 0 项").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(100, FrameInboxRepository(sides.context).list().size)
    }

    @Test
    fun deletingGoesThroughTheSystemRequestAndOnlyAGrantDeletes() {
        waitForText("共 4 项")
        cell("garden.jpg").performClick()
        waitForText("2 / 4")
        rule.onNodeWithText("删除").performClick()
        inDialog("删除").performClick()
        // Denying the request must leave all four items in the MediaStore.
        sides.media.answerDeleteRequest(rule.activity, grant = false)
        waitForText("已取消删除")
        assertEquals(4, mediaCount())

        cell("garden.jpg").performClick()
        rule.onNodeWithText("删除").performClick()
        inDialog("删除").performClick()
        sides.media.answerDeleteRequest(rule.activity, grant = true)
        waitForText("共 3 项")
        assertEquals(setOf("beach.jpg", "cake.jpg", "clip.mp4"), shownCells())
        assertEquals(3, mediaCount())
    }

    /**
     * Counts the rows of the image and video tables straight through the content resolver,
     * independent of what the grid shows.
     */
    private fun mediaCount(): Int = listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
        .sumOf { uri: Uri -> sides.app.contentResolver.query(uri, null, null, null, null)!!.use { it.count } }
}
