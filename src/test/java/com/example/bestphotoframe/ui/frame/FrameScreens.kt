package com.example.bestphotoframe.ui.frame

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Paint
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.bestphotoframe.foundation.resetFoundationProcessState
import com.example.bestphotoframe.foundation.transfer.FrameInboxRepository
import com.example.bestphotoframe.foundation.transfer.FrameInboxStorage
import com.example.bestphotoframe.foundation.transfer.FrameReviewManager
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment

/**
 * The host parts a frame screen needs, set up before its activity is created: the AndroidKeyStore
 * and MediaStore stand-ins and the cloud on 127.0.0.1. Before and after drops the Room singleton
 * bound to a test's Application.
 */
class FrameHostRule : ExternalResource() {
    private var cloud: LocalCloudServer? = null

    override fun before() {
        // Work of an earlier test may have reopened the Room singleton on that test's files.
        resetFoundationProcessState()
        cloud = LocalCloudServer.install()
        AndroidKeyStoreProvider.install()
        MediaStoreStandIn.install(RuntimeEnvironment.getApplication())
        primeNativeDecoder()
    }

    override fun after() {
        cloud?.close()
        resetFoundationProcessState()
    }
}

/**
 * Robolectric's native graphics keep the JNI class references of the thread that first decodes from
 * a file descriptor; a coroutine worker doing it first aborts the JVM. Decode once on the main thread.
 */
private fun primeNativeDecoder() {
    val file = File.createTempFile("prime", ".png")
    file.outputStream().use { Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(file))
    file.delete()
}

/** Puts a photo in the frame's inbox the way the media receiver stores one, and publishes it. */
fun receivePhoto(context: Context, name: String, color: Int): InboxMediaItem {
    val bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
    Canvas(bitmap).apply {
        drawColor(color)
        drawCircle(320f, 240f, 140f, Paint().apply { this.color = android.graphics.Color.WHITE })
    }
    val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    val target = FrameInboxStorage(context).createStaging("req-$name-0000", "image/jpeg")
    target.output.write(bytes)
    val uri = target.commit()
    val item = InboxMediaItem(
        mediaId = "media-$name",
        mediaUri = uri.toString(),
        displayName = "$name.jpg",
        mimeType = "image/jpeg",
        sourceDeviceId = "phone-test-device",
        sizeBytes = bytes.size.toLong(),
        sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) },
        receivedAtEpochMillis = System.currentTimeMillis(),
    )
    FrameInboxRepository(context).add(item)
    FrameReviewManager(context).refreshNow()
    return item
}

fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitGone(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }
