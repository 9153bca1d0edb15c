package com.example.bestphotoframe.ui.update

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.lifecycleScope
import com.example.bestphotoframe.ProductHomeActivity
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.update.AppUpdateCheck
import com.example.bestphotoframe.foundation.update.AppUpdateClient
import com.example.bestphotoframe.foundation.update.AppUpdateInstaller
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdateActivity : ComponentActivity() {
    private val client by lazy { AppUpdateClient(applicationContext) }
    private val installer by lazy { AppUpdateInstaller(applicationContext) }

    private var phase by mutableStateOf(UpdatePhase.CHECKING)
    private var check by mutableStateOf<AppUpdateCheck?>(null)
    private var downloadProgress by mutableIntStateOf(0)
    private var errorMessage by mutableStateOf<String?>(null)
    private var pendingApk: File? = null

    // Set while the user is sent to the "install unknown apps" settings screen.
    private var awaitingUnknownSourcesReturn = false

    private val isManualMode: Boolean
        get() = intent.getBooleanExtra(EXTRA_MANUAL, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppUpdateScreen(
                        phase = phase,
                        check = check,
                        downloadProgress = downloadProgress,
                        errorMessage = errorMessage,
                        manualMode = isManualMode,
                        onRetry = { startCheck() },
                        onDownload = { beginDownload() },
                        onOpenProduct = { continueIntoProduct() },
                        onExit = { finish() },
                    )
                }
            }
        }
        startCheck()
    }

    override fun onResume() {
        super.onResume()
        // Only a return from the unknown-sources settings screen triggers this, not every resume;
        // the flag is cleared first so the retry happens once per trip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            awaitingUnknownSourcesReturn
        ) {
            awaitingUnknownSourcesReturn = false
            val apk = pendingApk ?: return
            if (installer.canInstallPackages()) {
                launchPackageInstaller(apk)
            } else {
                // If the permission is still not granted, show an error rather than sending the
                // user back to settings in a loop.
                phase = UpdatePhase.ERROR
                errorMessage = getString(R.string.bpf_v1_7d_update_install_permission_denied)
            }
        }
    }

    private fun startCheck() {
        // Resets the previous result so Retry starts from a clean state.
        phase = UpdatePhase.CHECKING
        errorMessage = null
        downloadProgress = 0
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching { client.check() }
            }
            result.onSuccess { appUpdate ->
                check = appUpdate
                // In auto mode, neither "no update" nor a failed check blocks startup; both go
                // straight into the product. Manual mode shows the outcome instead.
                if (appUpdate.updateAvailable) {
                    phase = UpdatePhase.AVAILABLE
                } else if (isManualMode) {
                    phase = UpdatePhase.UP_TO_DATE
                } else {
                    continueIntoProduct()
                }
            }.onFailure { error ->
                if (isManualMode) {
                    phase = UpdatePhase.ERROR
                    errorMessage = error.message
                } else {
                    continueIntoProduct()
                }
            }
        }
    }

    private fun beginDownload() {
        // Returns without doing anything until a check has produced a release.
        val release = check?.release ?: return
        phase = UpdatePhase.DOWNLOADING
        downloadProgress = 0
        errorMessage = null
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    installer.download(release) { progress ->
                        withContext(Dispatchers.Main) {
                            // The download runs on IO, but each progress value is written on the
                            // main thread.
                            downloadProgress = progress
                        }
                    }
                }
            }
            result.onSuccess { apk ->
                pendingApk = apk
                launchPackageInstaller(apk)
            }.onFailure { error ->
                phase = UpdatePhase.ERROR
                errorMessage = error.message
            }
        }
    }

    private fun launchPackageInstaller(apk: File) {
        pendingApk = apk
        // On Android O and later, installing an APK needs the per-app "install unknown apps"
        // permission. Without it, send the user to settings and resume in onResume with
        // pendingApk.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !installer.canInstallPackages()) {
            phase = UpdatePhase.WAITING_PERMISSION
            awaitingUnknownSourcesReturn = true
            // If the settings screen cannot be opened, clear the flag so a later resume does not
            // retry the install.
            runCatching { startActivity(installer.unknownSourcesSettingsIntent()) }
                .onFailure { error ->
                    awaitingUnknownSourcesReturn = false
                    phase = UpdatePhase.ERROR
                    errorMessage = error.message
                }
            return
        }

        runCatching { installer.launchInstaller(apk) }
            .onSuccess {
                // The install itself runs in the system installer; this phase only means the
                // installer was launched.
                phase = UpdatePhase.READY_TO_INSTALL
            }.onFailure { error ->
                phase = UpdatePhase.ERROR
                errorMessage = error.message
            }
    }

    /**
     * A manual check returns to whatever opened it. An auto check opens the home screen and
     * finishes, so Back does not land here.
     */
    private fun continueIntoProduct() {
        if (isManualMode) {
            finish()
            return
        }
        startActivity(Intent(this, ProductHomeActivity::class.java))
        finish()
    }

    companion object {
        private const val EXTRA_MANUAL = "manual_update_check"

        fun autoIntent(context: Context): Intent = Intent(context, AppUpdateActivity::class.java)

        fun manualIntent(context: Context): Intent =
            Intent(context, AppUpdateActivity::class.java)
                .putExtra(EXTRA_MANUAL, true)
    }
}
