package com.example.bestphotoframe.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.update.AppUpdateCheck

/**
 * This screen holds no state. It renders one phase and hands every action to the caller's
 * callbacks.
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
    // The release can be null even in AVAILABLE. Its fields then fall back to empty text or the
    // default changelog.
    val release = check?.release
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title is shown above every phase.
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
            UpdatePhase.UP_TO_DATE -> {
                // A null check shows an empty version name instead of failing.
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
                // A null changelog and a blank changelog both show the default text, so an empty
                // release note never leaves a gap.
                Text(
                    text = release?.changelog?.ifBlank { stringResource(R.string.bpf_v1_7d_update_changelog_default) }
                        ?: stringResource(R.string.bpf_v1_7d_update_changelog_default),
                    modifier = Modifier.padding(top = 14.dp),
                    textAlign = androidx.compose.ui.text.style.TextAlign.Start,
                )
                Button(onClick = onDownload, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) {
                    Text(stringResource(R.string.bpf_v1_7d_update_download_install))
                }
                // When the check marks the update as required, the "later" button is replaced by a
                // hint, leaving download as the only action. A null check counts as not required.
                if (check?.updateRequired == true) {
                    Text(
                        text = stringResource(R.string.bpf_v1_7d_update_required_hint),
                        modifier = Modifier.padding(top = 12.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    OutlinedButton(
                        onClick = onLater,
                        modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    ) {
                        // Only the label follows manualMode. The click always calls onLater in
                        // this phase.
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
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_downloading, progress),
                    modifier = Modifier.padding(top = 20.dp),
                )
                // The progress value is read as a percent (0 to 100) and is not clamped here. For
                // example, 45 gives a 0.45 bar fill.
                LinearProgressIndicator(
                    progress = { progress / 100f },
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                )
            }
            // This phase and the ready phase show text with no buttons, so leaving them depends on
            // the caller changing the phase.
            UpdatePhase.WAITING_PERMISSION -> {
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_install_permission),
                    modifier = Modifier.padding(top = 20.dp),
                    textAlign = TextAlign.Center,
                )
            }
            UpdatePhase.READY_TO_INSTALL -> {
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_system_installer_opened),
                    modifier = Modifier.padding(top = 20.dp),
                    textAlign = TextAlign.Center,
                )
            }
            UpdatePhase.ERROR -> {
                Text(
                    text = stringResource(R.string.bpf_v1_7d_update_error),
                    modifier = Modifier.padding(top = 20.dp),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                // A null or blank message hides the detail line, so only the generic error title
                // shows.
                if (!errorMessage.isNullOrBlank()) {
                    Text(
                        text = errorMessage,
                        modifier = Modifier.padding(top = 8.dp),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Button(onClick = onRetry, modifier = Modifier.fillMaxWidth().padding(top = 22.dp)) {
                    Text(stringResource(R.string.bpf_v1_7d_update_retry))
                }
                // In manual mode the secondary action goes back, matching its label. Otherwise it
                // calls onLater and reads "continue".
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
