package com.example.bestphotoframe.ui.frame

import android.Manifest
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import com.example.bestphotoframe.ui.saveScreenPng
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
class FrameSystemGalleryTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Inserts a MediaStore row first and then writes the PNG bytes to its uri. The !! fails the
     * test if the insert or the stream open returns null.
     */
    private fun addPhoto(folder: String, name: String, color: Int, addedSeconds: Long) {
        val resolver = ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.RELATIVE_PATH, folder)
            // DATE_ADDED is in seconds and orders the slideshow. Here hill (2_000) is newer than
            // beach (1_000).
            put(MediaStore.MediaColumns.DATE_ADDED, addedSeconds)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        resolver.openOutputStream(uri, "w")!!.use { it.write(png.toByteArray()) }
    }

    @Test
    fun listsAlbumsByBucketWithoutTheAppsOwnFoldersAndPlaysOne() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        MediaStoreStandIn.install(app)
        // Two in Travel, one in Camera, and the app's own received photo and archive copy.
        addPhoto("Pictures/Travel/", "beach.png", Color.BLUE, 1_000)
        addPhoto("Pictures/Travel/", "hill.png", Color.GREEN, 2_000)
        addPhoto("DCIM/Camera/", "cat.png", Color.RED, 3_000)
        // Both of the app's own folders sit under Pictures/BestPhotoFrame and are expected to be
        // left out of the lists and counts.
        addPhoto("Pictures/BestPhotoFrame/Inbox", "received.png", Color.BLACK, 4_000)
        addPhoto("Pictures/BestPhotoFrame/f21_legacy_archive_1/", "old.png", Color.GRAY, 5_000)
        ActivityScenario.launch(FrameSystemGalleryActivity::class.java).use { checkGallery() }
    }

    private fun checkGallery() {
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Travel").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Camera").assertExists()
        // Three photos in all (the header and the all-photos row): the app's own are not counted.
        assertEquals(2, compose.onAllNodesWithText("3 张").fetchSemanticsNodes().size)
        // Travel holds two photos. Camera's single photo gives a different label.
        compose.onNodeWithText("2 张").assertExists()
        // Neither of the app's folder names appears as an album.
        assertEquals(0, compose.onAllNodesWithText("Inbox").fetchSemanticsNodes().size)
        assertEquals(0, compose.onAllNodesWithText("f21_legacy_archive_1").fetchSemanticsNodes().size)
        // The UI settles before the screenshot so it captures the finished layout.
        compose.waitForIdle()
        compose.runOnUiThread { saveScreenPng("frame-system-gallery") }

        // The album plays newest first and moves on by itself after 8 seconds.
        compose.onNodeWithText("Travel").performClick()
        // The counter starts at the first of Travel's two photos, the newest by DATE_ADDED.
        compose.onNodeWithText("1 / 2").assertExists()
        compose.runOnUiThread { saveScreenPng("frame-system-gallery-slideshow") }
        // 8_100 ms is just past the 8 second interval, so exactly one advance has happened.
        compose.mainClock.advanceTimeBy(8_100)
        compose.onNodeWithText("2 / 2").assertExists()
    }
}
