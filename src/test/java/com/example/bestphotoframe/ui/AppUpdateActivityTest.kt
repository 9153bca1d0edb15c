/*
 * Runs AppUpdateActivity against LocalCloudServer with different published releases and follows
 * the activities it starts through ActivityRun. A failed check or a release that isn't newer leads
 * on to ProductHomeActivity; a newer one is offered with a later button unless
 * minimumSupportedVersionCode makes it required. Download first sends the user to the
 * unknown-sources setting and, once installs are allowed, hands the APK to the installer.
 */
package com.example.bestphotoframe.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.ProductHomeActivity
import com.example.bestphotoframe.R
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.ui.update.AppUpdateActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private lateinit var server: LocalCloudServer
    /**
     * A fixed 50,000-byte payload served as the release's APK.
     */
    private val apk = ByteArray(50_000) { (it % 251).toByte() }

    @Before
    fun startServer() {
        // Robolectric gives each test a new data folder; FileProvider keeps the roots it read first.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        server = LocalCloudServer.install()
    }

    @After
    fun stopServer() {
        // Closed after each test, so every test gets a fresh server from startServer.
        server.close()
    }

    private val run by lazy { ActivityRun(compose) }

    private fun launch(): Activity = run.start(AppUpdateActivity.autoIntent(app))

    @Test
    fun noNewerVersionOrAFailedCheckGoesOnToTheRoleChooser() {
        // No release published: the check fails, and the start goes on.
        val failed = launch()
        assertEquals(ProductHomeActivity::class.java.name, run.nextStarted().component?.className)
        // The update screen finishes itself as it moves on.
        assertTrue(failed.isFinishing)

        // A release with versionCode 1 is not offered either: the start still goes to
        // ProductHomeActivity.
        server.publishRelease(versionCode = 1, versionName = "1.0", apk = apk)
        launch()
        assertEquals(ProductHomeActivity::class.java.name, run.nextStarted().component?.className)
    }

    @Test
    fun newerVersionOffersLaterButARequiredOneDoesNot() {
        server.publishRelease(versionCode = 2, versionName = "1.1", apk = apk)
        launch()
        run.click(app.getString(R.string.bpf_v1_7d_update_later))
        assertEquals(ProductHomeActivity::class.java.name, run.nextStarted().component?.className)

        // minimumSupportedVersionCode 2 makes this release required, so the later button must be
        // absent.
        server.publishRelease(versionCode = 3, versionName = "2.0", apk = apk, minimumSupportedVersionCode = 2)
        launch()
        run.waitForText(app.getString(R.string.bpf_v1_7d_update_required_hint))
        assertEquals(0, compose.onAllNodesWithText(app.getString(R.string.bpf_v1_7d_update_later)).fetchSemanticsNodes().size)
    }

    @Test
    fun downloadAsksForUnknownSourcesThenHandsTheApkToTheInstaller() {
        server.publishRelease(versionCode = 2, versionName = "1.1", apk = apk)
        // Built directly so the test holds the controller and can pause and resume it after the
        // permission changes.
        val controller = Robolectric.buildActivity(AppUpdateActivity::class.java, AppUpdateActivity.autoIntent(app)).setup()
        run.click(app.getString(R.string.bpf_v1_7d_update_download_install))

        // Installing unknown apps isn't allowed yet: the user is sent to that setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, run.nextStarted().action)
        run.waitForText(app.getString(R.string.bpf_v1_7d_update_install_permission))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Coming back to the activity after installs are allowed sends the APK to the system
        // installer.
        controller.pause().resume()
        val install = run.nextStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        run.waitForText(app.getString(R.string.bpf_v1_7d_update_system_installer_opened))
    }
}
