package com.example.bestphotoframe

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleStore
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import com.example.bestphotoframe.ui.saveScreenPng
import java.io.ByteArrayOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: launches the manifest's MAIN/LAUNCHER activity as Android does, with
 * the stand-ins a run needs, follows every activity the app starts and saves a PNG of each screen
 * under target/screens/. Not a *Test, so the default test run skips it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private var shot = 0

    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val server = LocalCloudServer.install()
        // The update server offers a newer version, as a new user would see after installing.
        server.publishRelease(versionCode = 900, versionName = "9.0.0", apk = ByteArray(4096) { it.toByte() }, changelog = "更稳定的相框播放")
        MediaStoreStandIn.install(app)
        addPhotos()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        try {
            println("StartApp: first launch (fresh install)")
            firstLaunch()
            println("StartApp: second launch")
            secondLaunch()
            println("StartApp: role switch to the frame")
            switchToFrame()
        } finally {
            server.close()
        }
    }

    private fun firstLaunch() {
        val consent = launchLauncher() ?: return
        screen("consent")
        click(app.getString(R.string.bpf_v1_7c_privacy_policy_button))
        screen("privacy-policy")
        click(app.getString(R.string.bpf_v1_7c_close))
        click(app.getString(R.string.bpf_v1_7c_agree_button))
        val update = follow(consent) ?: return
        waitForText(app.getString(R.string.bpf_v1_7d_update_later))
        screen("update-offer")
        click(app.getString(R.string.bpf_v1_7d_update_later))
        val chooser = follow(update) ?: return
        screen("role-chooser")
        click(app.getString(R.string.bpf_product_choose_phone))
        val home = follow(chooser) ?: return
        screen("phone-home")
        println("StartApp: reached ${home.javaClass.simpleName}")
    }

    private fun secondLaunch() {
        val first = launchLauncher() ?: return
        var current: Activity = first
        if (current.javaClass.simpleName == "PrivacyConsentActivity") current = follow(current) ?: return
        if (current.javaClass.simpleName == "AppUpdateActivity") {
            waitForText(app.getString(R.string.bpf_v1_7d_update_later))
            click(app.getString(R.string.bpf_v1_7d_update_later))
            current = follow(current) ?: return
        }
        // ProductHomeActivity opens the stored role's home without showing the chooser.
        val home = follow(current) ?: return
        screen("second-launch-home")
        println("StartApp: second launch reached ${home.javaClass.simpleName}")
    }

    private fun switchToFrame() {
        val manager = runCatching { Class.forName("com.example.bestphotoframe.foundation.role.ProductRoleSwitchManager") }.getOrNull()
        if (manager == null) {
            println("StartApp: stopped: ProductRoleSwitchManager is not in the build")
            return
        }
        val instance = manager.getField("INSTANCE").get(null)
        manager.getMethod("switchRole", android.content.Context::class.java, ProductRole::class.java)
            .invoke(instance, app, ProductRole.FRAME)
        val started = shadowOf(app).nextStartedActivity ?: return println("StartApp: stopped: the switch started nothing")
        val home = build(started) ?: return
        val frame = follow(home) ?: return
        screen("frame-home")
        println("StartApp: role ${ProductRoleStore(app).role}, reached ${frame.javaClass.simpleName}")
    }

    /** Finds the MAIN/LAUNCHER activity through the PackageManager and launches it. */
    private fun launchLauncher(): Activity? {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: return null.also { println("StartApp: stopped: no MAIN/LAUNCHER activity in the manifest") }
        return build(intent)
    }

    /** Builds and shows the activity the intent names, as Android would. */
    private fun build(intent: Intent): Activity? {
        val name = intent.component?.className ?: return null.also { println("StartApp: stopped: intent without a component: $intent") }
        val cls = runCatching { Class.forName(name) }.getOrNull()
            ?: return null.also { println("StartApp: stopped: $name is not in the build") }
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get()
        compose.waitForIdle()
        println("StartApp: started ${cls.simpleName}" + if (activity.isFinishing) " (finished at once)" else "")
        return activity
    }

    /** Builds the next activity that `from` (or the app) started. */
    private fun follow(from: Activity): Activity? {
        compose.waitForIdle()
        val next = shadowOf(from).nextStartedActivity ?: shadowOf(app).nextStartedActivity
            ?: return null.also { println("StartApp: stopped: ${from.javaClass.simpleName} started nothing") }
        return build(next)
    }

    private fun addPhotos() {
        listOf(android.graphics.Color.rgb(230, 120, 60), android.graphics.Color.rgb(60, 140, 220)).forEachIndexed { i, color ->
            val png = ByteArrayOutputStream().also {
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            MediaStoreStandIn.addMedia(app, false, "IMG_000$i.png", "image/png", png.toByteArray(), 1_700_000_000L + i)
        }
    }

    private fun waitForText(text: String) {
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun click(text: String) {
        waitForText(text)
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    private fun screen(name: String) {
        compose.waitForIdle()
        val file = "%02d-%s".format(++shot, name)
        compose.runOnUiThread { saveScreenPng(file) }
        println("StartApp: saved target/screens/$file.png")
    }
}
