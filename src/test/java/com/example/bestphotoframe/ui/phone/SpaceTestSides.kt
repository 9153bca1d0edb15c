package com.example.bestphotoframe.ui.phone

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerStore
import com.example.bestphotoframe.foundation.phone.RecentPhotoRepository
import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import com.example.bestphotoframe.ui.saveScreenPng
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs

/** The phone's photos and transfer history that the space, cleanup and organizer screens read. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class SpaceTestSides {
    @get:Rule
    val rule = createEmptyComposeRule()

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val media = MediaStoreStandIn.install(app)
    /**
     * Set only by launch(), so tearDown throws if a test never launched an activity.
     */
    protected lateinit var scenario: ActivityScenario<out ComponentActivity>

    // beach and garden were sent to a frame; cake stays on the phone only. The phone has 64 GB,
    // 10 GB of it free.
    init {
        // With the shadow's 4,096-byte blocks, 16,777,216 blocks make 64 GiB and 2,621,440 free
        // blocks make 10 GiB.
        ShadowStatFs.registerStats(app.filesDir, 16_777_216, 2_621_440, 2_621_440)
        // Dates rise by 100,000 per index, so cake is the newest of the three.
        listOf("beach.jpg" to Color.BLUE, "garden.jpg" to Color.GREEN, "cake.jpg" to Color.RED).forEachIndexed { i, (name, color) ->
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
            MediaStoreStandIn.addMedia(app, false, name, "image/jpeg", bytes, 1_700_000_000L + i * 100_000)
        }
        val history = TransferHistoryRepository(app)
        // Marks each recent photo except cake as sent to "frame-1", with its own source key and
        // size.
        RecentPhotoRepository(app).loadRecent().filter { it.displayName != "cake.jpg" }
            .forEach { history.markTransferred("frame-1", it.sourceKey, it.displayName, it.sizeBytes) }
    }

    @After
    fun tearDown() {
        scenario.close()
        // Closing the static instance and setting it to null through reflection makes the next
        // test open a new database instead of reusing this one.
        BestPhotoFrameDatabase::class.java.getDeclaredField("instance").apply {
            isAccessible = true
            (get(null) as? BestPhotoFrameDatabase)?.close()
            set(null, null)
        }
    }

    protected fun <A : ComponentActivity> launch(intent: android.content.Intent) {
        scenario = ActivityScenario.launch<A>(intent)
    }

    protected fun activity(): ComponentActivity {
        var current: ComponentActivity? = null
        // onActivity hands over the scenario's current activity, and the !! fails if none was
        // handed over.
        scenario.onActivity { current = it }
        return current!!
    }

    protected fun waitForText(text: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    protected fun waitForPhoto(name: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription(name).fetchSemanticsNodes().isNotEmpty() }

    protected fun inDialog(text: String) = rule.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    /**
     * Reads only the image table, so videos are not counted, and collects the display names into a
     * set.
     */
    protected fun phoneNames(): Set<String> = app.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
        .use { c -> buildSet { while (c.moveToNext()) add(c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME))) } }

    /**
     * single() throws unless exactly one recent photo has that display name.
     */
    protected fun keyOf(name: String) = RecentPhotoRepository(app).loadRecent().single { it.displayName == name }.sourceKey
}
