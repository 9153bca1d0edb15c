/*
 * Walks the app from a fresh install to the hotspot screen in one Robolectric run. start() first
 * prepares the key store, a local cloud server offering release 9.0.0, two generated photos and
 * the media and nearby-Wi-Fi permissions. It then calls four scenario methods in a fixed order.
 * Each scenario clicks labels read from string resources through ActivityRun, calls follow() after
 * every step that opens an activity, and calls screen() to settle the UI and save a numbered PNG.
 * The scenarios share app state: consent and role stored on the first launch let later launches go
 * straight past the consent and role screens.
 */
package com.example.bestphotoframe

import android.Manifest
import android.app.Activity
import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.role.ProductRoleStore
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.stubs.LocalOnlyHotspotStandIn
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import com.example.bestphotoframe.ui.ActivityRun
import com.example.bestphotoframe.ui.saveScreenPng
import java.io.ByteArrayOutputStream
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [LocalOnlyHotspotStandIn::class])
class StartApp {
    /**
     * createEmptyComposeRule opens no activity of its own; ActivityRun starts them, and the rule
     * only finds and acts on nodes of whatever is on screen.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    /**
     * Built on first use, which happens inside start() while the rule is active.
     */
    private val run by lazy { ActivityRun(compose) }
    /**
     * Counter for the two-digit prefix of each screenshot file; it is incremented before
     * formatting, so the first file is 01-consent.
     */
    private var shot = 0

    @Test
    fun start() {
        // Installed before anything else, as the account tests also do before any registration;
        // the last scenario registers an account.
        AndroidKeyStoreProvider.install()
        // After install(), CloudApiEndpoint points the app at this server, as CloudAccountTest
        // checks, so the update check and the account calls below reach it.
        val server = LocalCloudServer.install()
        // The update server offers a newer version, as a new user would see after installing.
        server.publishRelease(versionCode = 900, versionName = "9.0.0", apk = ByteArray(4096) { it.toByte() }, changelog = "更稳定的相框播放")
        // addPhotos depends on the store installed here, and its two images are what the library
        // later counts as 2.
        MediaStoreStandIn.install(app)
        addPhotos()
        // Granted on the shadow application, so no permission dialog interrupts the flow;
        // NEARBY_WIFI_DEVICES is what the hotspot step at the end needs.
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.NEARBY_WIFI_DEVICES,
        )
        // Each scenario starts on the screen the previous one left, the phone library, so
        // reordering or dropping one breaks the next.
        try {
            println("StartApp: first launch (fresh install)")
            firstLaunch()
            println("StartApp: second launch")
            relaunch("second-launch-library")
            println("StartApp: role switch to the frame and back")
            switchRoles()
            println("StartApp: account, family and hotspot")
            accountFamilyAndHotspot()
        } finally {
            // Runs even when a step throws, so the server does not outlive the run.
            server.close()
        }
    }

    private fun firstLaunch() {
        launchLauncher()
        screen("consent")
        // The policy screen is opened and closed before agreeing, so consent is given from the
        // consent screen itself.
        run.click(app.getString(R.string.bpf_v1_7c_privacy_policy_button))
        screen("privacy-policy")
        run.click(app.getString(R.string.bpf_v1_7c_close))
        run.click(app.getString(R.string.bpf_v1_7c_agree_button))
        follow()
        // Waited for rather than expected at once, because the offer only appears after the update
        // check answers with the published release.
        run.waitForText(app.getString(R.string.bpf_v1_7d_update_later))
        screen("update-offer")
        run.click(app.getString(R.string.bpf_v1_7d_update_later))
        follow()
        screen("role-chooser")
        run.click(app.getString(R.string.bpf_product_choose_phone))
        follow()
        // The total count formatted with 2 matches the two photos from addPhotos; once it shows,
        // the library has loaded them.
        run.waitForText(app.getString(R.string.bpf_v1_8b_total_count, 2))
        screen("phone-library")
    }

    /** Consent is stored and the role too: the launcher goes on through the update check to the library. */
    private fun relaunch(name: String) {
        // Closes every open activity first, so the launch starts from nothing as a cold start from
        // the launcher would.
        run.closeAll()
        launchLauncher()
        // The follow() calls must match the activities the launcher chain opens in turn; one fewer
        // leaves the next activity unreported and the screen unchanged.
        follow()
        run.click(app.getString(R.string.bpf_v1_7d_update_later))
        follow()
        follow()
        run.waitForText(app.getString(R.string.bpf_v1_8b_total_count, 2))
        screen(name)
    }

    /** MINE tab -> switch to frame -> recovery -> frame home; its "switch to phone" lands on the library. */
    private fun switchRoles() {
        run.click(app.getString(R.string.bpf_c4f_tab_mine))
        follow()
        run.waitForText(app.getString(R.string.bpf_role_switch_switch_to_frame_action))
        screen("phone-account")
        // The first click opens the switch action and the second confirms the frame role.
        run.click(app.getString(R.string.bpf_role_switch_switch_to_frame_action))
        run.click(app.getString(R.string.bpf_role_switch_to_frame))
        // Three activities open in turn on the way to the frame home.
        follow()
        follow()
        follow()
        screen("frame-home")
        // Reads the stored role fresh from the app context each time, so the two log lines show
        // the role before and after switching back.
        println("StartApp: role ${ProductRoleStore(app).role}")
        run.click(app.getString(R.string.bpf_frame_manage))
        run.click(app.getString(R.string.bpf_v1_9h5_switch_to_phone))
        run.click(app.getString(R.string.bpf_v1_9h5_switch_confirm))
        follow()
        follow()
        screen("back-to-phone")
        println("StartApp: role ${ProductRoleStore(app).role}")
    }

    /** MINE tab: register, create a family, invite; then the library's no-frame dialog opens the hotspot. */
    private fun accountFamilyAndHotspot() {
        run.click(app.getString(R.string.bpf_c4f_tab_mine))
        follow()
        run.waitForText(app.getString(R.string.bpf_account_email))
        val register = app.getString(R.string.bpf_v1_6a_mode_register)
        // The register label occurs twice: the first match switches the form to register mode, and
        // the second, clicked once the fields are filled, submits it.
        compose.onAllNodesWithText(register)[0].performSemanticsAction(SemanticsActions.OnClick)
        type(R.string.bpf_account_display_name, "妈妈")
        type(R.string.bpf_account_email, "mum@example.com")
        type(R.string.bpf_account_password, "secret-1")
        compose.onAllNodesWithText(register)[1].performSemanticsAction(SemanticsActions.OnClick)
        // Registration goes through the local server, so the phone-ready text is waited for before
        // the screenshot.
        run.waitForText(app.getString(R.string.bpf_v1_6a_phone_ready))
        screen("account-signed-in")
        run.click(app.getString(R.string.bpf_c4e_family_manage_title))
        follow()
        type(R.string.bpf_c4e_family_name, "王家")
        screen("family-chooser")
        run.click(app.getString(R.string.bpf_c4e_create_and_use))
        follow()
        run.click(app.getString(R.string.bpf_c4f_tab_mine))
        follow()
        run.click(app.getString(R.string.bpf_c4e_frame_invite_action))
        follow()
        run.waitForText(app.getString(R.string.bpf_c4e_frame_invite_expiry))
        screen("family-invite")
        // Restarts from the launcher and returns to the library; the signed-in account and the
        // stored role carry over.
        relaunch("library-again")
        // Starting a sync with no frame online brings up the no-frame dialog, whose go-connect
        // button leads to the hotspot screen.
        run.click(app.getString(R.string.bpf_f21b2_sync_untransferred))
        run.click(app.getString(R.string.bpf_f21b2_start))
        run.waitForText(app.getString(R.string.bpf_v1_8b_no_frame_online))
        screen("no-frame-online")
        run.click(app.getString(R.string.bpf_v1_9h2_go_connect))
        follow()
        run.click(app.getString(R.string.bpf_v1_9h1_start))
        // The hotspot can only reach the active state because LocalOnlyHotspotStandIn is
        // registered as a shadow in @Config.
        run.waitForText(app.getString(R.string.bpf_v1_9h1_active))
        screen("direct-hotspot")
    }

    /**
     * Types into an editable node whose text includes the resource label, taking the last match
     * when several nodes carry the same label.
     */
    private fun type(label: Int, value: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(app.getString(label))).onLast().performTextInput(value)

    /** Finds the MAIN/LAUNCHER activity through the PackageManager and launches it. */
    private fun launchLauncher() {
        // Fails the run at once if the manifest declares no MAIN/LAUNCHER activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        report(run.start(intent))
    }

    /** Starts the activity the app asked for, as Android would. */
    private fun follow() = report(run.follow())

    /**
     * isFinishing marks an activity that called finish() while starting up, so the log shows which
     * screens were passed straight through.
     */
    private fun report(activity: Activity) =
        println("StartApp: started ${activity.javaClass.simpleName}" + if (activity.isFinishing) " (finished at once)" else "")

    /**
     * Adds two solid-colour 320x240 PNGs named IMG_0000.png and IMG_0001.png; the last argument is
     * 1_700_000_000 for the first and 1_700_000_001 for the second.
     */
    private fun addPhotos() {
        listOf(android.graphics.Color.rgb(230, 120, 60), android.graphics.Color.rgb(60, 140, 220)).forEachIndexed { i, color ->
            val png = ByteArrayOutputStream().also {
                Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                    .compress(Bitmap.CompressFormat.PNG, 100, it)
            }
            MediaStoreStandIn.addMedia(app, false, "IMG_000$i.png", "image/png", png.toByteArray(), 1_700_000_000L + i)
        }
    }

    private fun screen(name: String) {
        Thread.sleep(500) // thumbnails load off the main thread
        // The UI has to be idle before capture; with the counter at 3, the name role-chooser
        // becomes 04-role-chooser.
        run.settle()
        val file = "%02d-%s".format(++shot, name)
        // Drawn on the UI thread through the compose rule; the log line gives the path the file is
        // written to.
        compose.runOnUiThread { saveScreenPng(file) }
        println("StartApp: saved target/screens/$file.png")
    }
}
