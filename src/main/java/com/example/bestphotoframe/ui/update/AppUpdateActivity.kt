/*
 * Checks for an app update on a background thread, shows the result on a Compose screen driven by
 * an UpdatePhase value, and can download the new APK and hand it to the system installer. The
 * activity's Compose state fields are written by its coroutines and read by AppUpdateScreen, which
 * only reports user choices back through callbacks. In automatic mode the activity moves on to
 * ProductHomeActivity when there is no update or the check fails, while manual mode (the extra set
 * by manualIntent) stays to show up-to-date or error states. On Android O and later it may first
 * send the user to the unknown-sources settings screen and resume the install in onResume.
 */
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

class AppUpdateActivity : ComponentActivity() {
    /**
     * Both helpers are created on first use with the application context; the client is used only
     * by startCheck, the installer by the download and install paths.
     */
    private val client by lazy { AppUpdateClient(applicationContext) }
    private val installer by lazy { AppUpdateInstaller(applicationContext) }

    /**
     * These are snapshot states read inside setContent, so assigning any of them recomposes
     * AppUpdateScreen; the coroutines write them after returning to the main thread.
     */
    private var phase by mutableStateOf(UpdatePhase.CHECKING)
    private var check by mutableStateOf<AppUpdateCheck?>(null)
    /**
     * Rendered as progress / 100f, so values are expected in 0..100; for example 45 fills 45% of
     * the bar.
     */
    private var downloadProgress by mutableIntStateOf(0)
    private var errorMessage by mutableStateOf<String?>(null)
    /**
     * Plain field, not shown on screen; it keeps the downloaded file so onResume can retry the
     * install after the settings screen.
     */
    private var pendingApk: File? = null

    // Set while the user is sent to the "install unknown apps" settings screen.
    private var awaitingUnknownSourcesReturn = false

    /**
     * Read from the current intent on every access; a missing extra, as with autoIntent, means
     * automatic mode.
     */
    private val isManualMode: Boolean
        get() = intent.getBooleanExtra(EXTRA_MANUAL, false)

    /**
     * Each creation, including a recreation that resets these instance fields, starts a fresh
     * check after the content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    AppUpdateScreen(
                        phase = phase,
                        check = check,
                        progress = downloadProgress,
                        errorMessage = errorMessage,
                        manualMode = isManualMode,
                        onRetry = { startCheck() },
                        onDownload = { beginDownload() },
                        onLater = { continueIntoProduct() },
                        onBack = { finish() },
                    )
                }
            }
        }
        startCheck()
    }

    override fun onResume() {
        super.onResume()
        // Acts only when launchPackageInstaller set the flag before opening settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            awaitingUnknownSourcesReturn
        ) {
            // Cleared first so later resumes do nothing, even if no file is pending.
            awaitingUnknownSourcesReturn = false
            val apk = pendingApk ?: return
            if (installer.canInstallPackages()) {
                launchPackageInstaller(apk)
            } else {
                phase = UpdatePhase.ERROR
                errorMessage = getString(R.string.bpf_v1_7d_update_install_permission_denied)
            }
        }
    }

    /**
     * Resets the error and progress and shows the spinner; a previous check result stays in place
     * until a new one succeeds.
     */
    private fun startCheck() {
        phase = UpdatePhase.CHECKING
        errorMessage = null
        downloadProgress = 0
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                // runCatching turns any exception from the network check into a failure result,
                // handled back on the main thread.
                runCatching { client.check() }
            }
            result.onSuccess { appUpdate ->
                check = appUpdate
                // An available update is shown in both modes; otherwise automatic mode skips the
                // screen entirely.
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

    /**
     * Returns without changing state when there is no check result or it carries no release.
     */
    private fun beginDownload() {
        val release = check?.release ?: return
        phase = UpdatePhase.DOWNLOADING
        downloadProgress = 0
        errorMessage = null
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // The progress callback switches to the main thread for each value before
                    // updating the state the progress bar reads.
                    installer.download(release) { progress ->
                        withContext(Dispatchers.Main) {
                            downloadProgress = progress
                        }
                    }
                }
            }
            // A downloaded file goes straight to the install step; any download exception becomes
            // the error phase with its message.
            result.onSuccess { apk ->
                pendingApk = apk
                launchPackageInstaller(apk)
            }.onFailure { error ->
                phase = UpdatePhase.ERROR
                errorMessage = error.message
            }
        }
    }

    /**
     * Without the unknown-sources permission on O and later, the flag is set before opening
     * settings so the next onResume can finish the job.
     */
    private fun launchPackageInstaller(apk: File) {
        pendingApk = apk
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !installer.canInstallPackages()) {
            phase = UpdatePhase.WAITING_PERMISSION
            awaitingUnknownSourcesReturn = true
            // If the settings screen cannot be started, the flag is cleared again so onResume will
            // not act on it.
            runCatching { startActivity(installer.unknownSourcesSettingsIntent()) }
                .onFailure { error ->
                    awaitingUnknownSourcesReturn = false
                    phase = UpdatePhase.ERROR
                    errorMessage = error.message
                }
            return
        }

        // READY_TO_INSTALL only records that the system installer was launched, not that the
        // install finished.
        runCatching { installer.launchInstaller(apk) }
            .onSuccess {
                phase = UpdatePhase.READY_TO_INSTALL
            }.onFailure { error ->
                phase = UpdatePhase.ERROR
                errorMessage = error.message
            }
    }

    /**
     * Manual mode returns to whoever opened this screen; automatic mode opens the home screen and
     * finishes so the update screen leaves the back stack.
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

        /**
         * Without the manual extra, so isManualMode reads false.
         */
        fun autoIntent(context: Context): Intent = Intent(context, AppUpdateActivity::class.java)

        fun manualIntent(context: Context): Intent =
            Intent(context, AppUpdateActivity::class.java)
                .putExtra(EXTRA_MANUAL, true)
    }
}

/**
 * Stateless screen: a title is always shown, then exactly one branch per phase; every button only
 * calls a callback.
 */
@Composable
private fun AppUpdateScreen(
    phase: UpdatePhase,
    check: AppUpdateCheck?,
    progress: Int,
    errorMessage: String?,
    manualMode: Boolean,
    onRetry: () -> Unit,
    onDownload: () -> Unit,
    onLater: () -> Unit,
    onBack: () -> Unit,
) {
    // Null when there is no check yet or it has no release, in which case version texts fall back
    // to empty strings.
    val release = check?.release
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.bpf_v1_7d_update_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        when (phase) {
            UpdatePhase.CHECKING -> {
                CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp))
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_checking),
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
            // Only reached in manual mode, so the Back button simply finishes the activity.
            UpdatePhase.UP_TO_DATE -> {
                Text(
                    text = stringResource(
                        R.string.bpf_v1_7d_update_up_to_date,
                        check?.currentVersionName.orEmpty(),
                    ),
                    modifier = Modifier.padding(top = 20.dp),
                    textAlign = TextAlign.Center,
                )
                Button(onClick = onBack, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) {
                    Text(stringResource(R.string.bpf_v1_7d_update_back))
                }
            }
            UpdatePhase.AVAILABLE -> {
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_available_version, release?.versionName.orEmpty()),
                    modifier = Modifier.padding(top = 20.dp),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null release or changelog falls through to the elvis default, and a blank
                // changelog is replaced by ifBlank, so the same default text covers both cases.
                Text(
                    text = release?.changelog?.ifBlank { stringResource(R.string.bpf_v1_7d_update_changelog_default) }
                        ?: stringResource(R.string.bpf_v1_7d_update_changelog_default),
                    modifier = Modifier.padding(top = 14.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                )
                Button(onClick = onDownload, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) {
                    Text(stringResource(R.string.bpf_v1_7d_update_download_install))
                }
                // When the update is required the screen offers no skip button, only the download
                // button and a hint.
                if (check?.updateRequired == true) {
                    Text(
                        text = stringResource(R.string.bpf_v1_7d_update_required_hint),
                        modifier = Modifier.padding(top = 12.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // The label depends on the mode but the callback is onLater either way; in
                    // manual mode continueIntoProduct just finishes, matching Back.
                    OutlinedButton(
                        onClick = onLater,
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    ) {
                        Text(
                            if (manualMode) {
                                stringResource(R.string.bpf_v1_7d_update_back)
                            } else {
                                stringResource(R.string.bpf_v1_7d_update_later)
                            },
                        )
                    }
                }
            }
            UpdatePhase.DOWNLOADING -> {
                // The same int feeds the text and the bar; for example 37 shows 37 and a 0.37 bar.
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_downloading, progress),
                    modifier = Modifier.padding(top = 20.dp),
                )
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                )
            }
            UpdatePhase.WAITING_PERMISSION -> {
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_install_permission),
                    modifier = Modifier.padding(top = 20.dp),
                    textAlign = TextAlign.Center,
                )
            }
            // No buttons here; the screen waits while the system installer is in front.
            UpdatePhase.READY_TO_INSTALL -> {
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_system_installer_opened),
                    modifier = Modifier.padding(top = 20.dp),
                    textAlign = TextAlign.Center,
                )
            }
            // Errors from the check, the download or the install all land here.
            UpdatePhase.ERROR -> {
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_error),
                    modifier = Modifier.padding(top = 20.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // errorMessage can be null because a Throwable may have no message, in which case
                // only the generic title is shown.
                if (!errorMessage.isNullOrBlank()) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.padding(top = 8.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Retry always restarts from the update check, even when the failure came from the
                // download or install step.
                Button(onClick = onRetry, modifier = Modifier.fillMaxWidth().padding(top = 22.dp)) {
                    Text(stringResource(R.string.bpf_v1_7d_update_retry))
                }
                // In manual mode this finishes the activity; in automatic mode it opens the home
                // screen.
                OutlinedButton(
                    onClick = if (manualMode) onBack else onLater,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                ) {
                    Text(
                        if (manualMode) {
                            stringResource(R.string.bpf_v1_7d_update_back)
                        } else {
                            stringResource(R.string.bpf_v1_7d_update_continue)
                        },
                    )
                }
            }
        }
    }
}
