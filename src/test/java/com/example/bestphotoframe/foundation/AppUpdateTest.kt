/*
 * Tests the update check, the download and the hand-off to the system installer. Before each test,
 * a release of 200,000 patterned bytes is published on the local server. The main case checks the
 * advertised size and the progress reported during download, which must end at 100 and never go
 * down. It then checks the file location under cacheDir/updates and the ACTION_VIEW intent that
 * shares the package archive through the FileProvider. The second case changes the expected
 * SHA-256 or size and expects the named errors, with no non-empty file left behind.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.example.bestphotoframe.foundation.update.AppUpdateClient
import com.example.bestphotoframe.foundation.update.AppUpdateInstaller
import com.example.bestphotoframe.stubs.LocalCloudServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    private lateinit var server: LocalCloudServer
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * The pattern is fixed, so the content is the same on every run; for example, index 10 gives
     * 310 % 251 = 59.
     */
    private val apk = ByteArray(200_000) { (it * 31 % 251).toByte() }

    @Before
    fun startServer() {
        // Robolectric gives each test a new data folder; FileProvider keeps the roots it read first.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        server = LocalCloudServer.install()
        server.publishRelease(versionCode = 900, versionName = "9.0.0", apk = apk, changelog = "更稳定")
    }

    @After
    fun stopServer() {
        server.close()
    }

    @Test
    fun checkDownloadAndHandToInstaller() = runBlocking {
        val check = AppUpdateClient(context).check()
        assertTrue(check.updateAvailable)
        assertEquals("9.0.0", check.release.versionName)
        assertEquals(apk.size.toLong(), check.release.sizeBytes)

        val installer = AppUpdateInstaller(context)
        val progress = mutableListOf<Int>()
        // The callback collects each reported percentage for the ordering checks below.
        val file = installer.download(check.release) { progress += it }
        assertArrayEquals(apk, file.readBytes())
        assertEquals(File(context.cacheDir, "updates"), file.parentFile)
        assertEquals(100, progress.last())
        // Equal to its sorted copy means progress never went down; repeated values are allowed.
        assertEquals(progress.sorted(), progress)

        installer.launchInstaller(file)
        // Under Robolectric the intent is only recorded, not handled, so it can be inspected here.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The content URI is built from the fileprovider authority and the updates path, so the
        // installer receives the file by name through the provider.
        assertEquals("content://com.example.bestphotoframe.fileprovider/updates/${file.name}", started.data.toString())
        assertEquals("application/vnd.android.package-archive", started.type)
    }

    @Test
    fun downloadWithWrongSha256OrSizeIsRefused() = runBlocking {
        val release = AppUpdateClient(context).check().release
        val installer = AppUpdateInstaller(context)
        // copy() changes only the expected digest, to a 64-character hex value the downloaded
        // bytes do not match.
        val wrongSha = runCatching { installer.download(release.copy(sha256 = "0".repeat(64))) {} }
        assertEquals("update_download_sha256_mismatch", wrongSha.exceptionOrNull()?.message)
        // One byte more than the real size makes the size check fail instead.
        val wrongSize = runCatching { installer.download(release.copy(sizeBytes = apk.size + 1L)) {} }
        assertEquals("update_download_size_mismatch", wrongSize.exceptionOrNull()?.message)
        // After both refusals, no file in the updates folder has any content; an empty or missing
        // folder also passes.
        assertFalse(File(context.cacheDir, "updates").listFiles().orEmpty().any { it.length() > 0 })
    }
}
