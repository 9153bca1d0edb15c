/*
 * Opens the photo library over F22OrganizeRuns' media, which holds one large noisy JPEG, and
 * prepares a compression batch for it, either from the more-actions dialog of a long-press
 * selection or from the viewer. Both paths wait for the audit message saying the original and the
 * compressed copy both open. Confirming and granting the system request must leave one smaller
 * file under the same name in place of the original entry. Cancelling from the viewer must keep
 * the original and show its message over a background that is not mostly black.
 */
package com.example.bestphotoframe.ui.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.ExifFdStandIn
import com.example.bestphotoframe.ui.saveScreenPng
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Slimming chosen photos from the library: preview and audit of the prepared batch, then replace. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [ExifFdStandIn::class])
class PhoneLibrarySlimmingTest {
    /**
     * Field initializers run in order at construction, so the key store provider is installed
     * before the rule launches the activity.
     */
    private val runs = F22OrganizeRuns().also { AndroidKeyStoreProvider.install() }
    private val original = runs.media.noisyJpeg()
    private val big = runs.media.add("IMG_big.jpg", original)

    @get:Rule
    val rule = createAndroidComposeRule<PhonePhotoLibraryActivity>()

    @After
    fun tearDown() = runs.close()

    private fun prepareBatchOfTheBigPhoto() {
        runs.waitForText(rule, "共 1 项")
        rule.onNodeWithContentDescription("IMG_big.jpg").performTouchInput { longClick() }
        rule.onNodeWithText("更多操作").performClick()
        // Limited to nodes inside a dialog, so a "压缩" label elsewhere on screen cannot make onNode
        // match more than one node.
        rule.onNode(hasText("压缩") and hasAnyAncestor(isDialog())).performClick()
        runs.waitForText(rule, "核验通过：1 张原图和压缩版都能打开")
    }

    @Test
    fun theCheckedPreviewReplacesTheOriginalWithASmallerCopy() {
        prepareBatchOfTheBigPhoto()
        rule.waitForIdle()
        saveScreenPng("phone-slimming-preview")
        rule.onNodeWithText("确认替换").performClick()
        runs.answerNextRequest(rule, rule.activity, grant = true)

        runs.waitForText(rule, "压缩完成")
        val names = runs.media.names()
        // names() yields name-to-size pairs, and single() fails unless exactly one item is left,
        // so the copy took the original's place under the same name.
        assertEquals("IMG_big.jpg", names.single().first)
        assertTrue(names.single().second < original.size)
        assertTrue(!runs.media.exists(big))
    }

    @Test
    fun cancellingThePreparedBatchFromTheViewerSaysSoAboveItAndLeavesTheOriginal() {
        runs.waitForText(rule, "共 1 项")
        rule.onNodeWithContentDescription("IMG_big.jpg").performClick()
        rule.onNodeWithText("压缩").performClick()
        runs.waitForText(rule, "核验通过：1 张原图和压缩版都能打开")
        rule.onNodeWithText("取消本批").performClick()

        runs.waitForText(rule, "已取消压缩，原图未改动")
        // The viewer is black: under it, the message's place on the screen would be black as well.
        val decor = rule.activity.window.decorView
        val screen = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888).also { decor.draw(Canvas(it)) }
        val at = rule.onNodeWithText("已取消压缩，原图未改动").fetchSemanticsNode().boundsInWindow
        val xs = at.left.toInt() until at.right.toInt()
        val ys = at.top.toInt() until at.bottom.toInt()
        // Counts black pixels inside the message's bounds and requires fewer than half of them:
        // for bounds of 200 × 40 px, 3,999 black pixels pass and 4,000 fail.
        assertTrue(xs.sumOf { x -> ys.count { y -> screen.getPixel(x, y) == Color.BLACK } } < at.width * at.height / 2)
        assertTrue(runs.media.exists(big))
        assertEquals(listOf("IMG_big.jpg" to original.size.toLong()), runs.media.names())
    }
}
