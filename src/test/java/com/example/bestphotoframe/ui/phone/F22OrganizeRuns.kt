package com.example.bestphotoframe.ui.phone

import android.Manifest
import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.example.bestphotoframe.foundation.phone.F22OrganizeService
import com.example.bestphotoframe.foundation.phone.PhoneMedia
import java.io.ByteArrayOutputStream
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * The phone's MediaStore (stand-in) with media permission, and F22OrganizeService run as Android
 * runs it: each start command the screen sends is delivered to one service instance.
 */
internal class F22OrganizeRuns {
    val media = PhoneMedia().apply {
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }
    private var service: ServiceController<F22OrganizeService>? = null

    /** A small real JPEG of one colour, padded to the given file size. */
    fun jpeg(size: Int, color: Int): ByteArray =
        ByteArrayOutputStream().also { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            .toByteArray().copyOf(size)
    private var startId = 0

    private fun deliverStarts() {
        while (true) {
            val intent = shadowOf(media.app as android.app.Application).nextStartedService ?: return
            if (intent.component?.className != F22OrganizeService::class.java.name) continue
            val controller = service ?: Robolectric.buildService(F22OrganizeService::class.java, intent).create().also { service = it }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
    }

    fun waitForText(rule: ComposeTestRule, text: String) =
        rule.waitUntil(30_000) {
            deliverStarts()
            rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }

    /** Waits for the service's next system request, which the screen launches, and answers it. */
    fun answerNextRequest(rule: ComposeTestRule, activity: ComponentActivity, grant: Boolean) {
        val before = shadowOf(activity).lastIntentSenderRequest
        rule.waitUntil(30_000) {
            deliverStarts()
            shadowOf(activity).lastIntentSenderRequest.let { it != null && it !== before }
        }
        media.standIn.answerDeleteRequest(activity, grant)
        deliverStarts()
    }

    fun close() {
        service?.destroy()
    }
}
