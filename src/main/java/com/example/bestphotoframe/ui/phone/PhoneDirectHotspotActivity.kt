/*
 * Shows a control screen for a phone-hosted Wi-Fi hotspot and hands its start and stop actions to
 * PhoneDirectHotspotManager. The activity only hosts the composable screen. The screen reads the
 * manager's shared state flow and redraws whenever it changes. On Android 13 and later, starting
 * first passes a runtime permission check, and a refusal is kept in local composable state so an
 * error card can appear. The state card chooses its message and its single action from the current
 * status, and the ACTIVE status also adds a button that leaves the screen.
 */
package com.example.bestphotoframe.ui.phone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Surface
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.phone.PhoneDirectHotspotManager
import com.example.bestphotoframe.foundation.phone.PhoneDirectHotspotState
import com.example.bestphotoframe.foundation.phone.PhoneDirectHotspotStatus

/**
 * Keeps no state of its own: everything shown comes from the manager's state flow or from state
 * remembered inside the composable.
 */
class PhoneDirectHotspotActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Both return to the transfer screen that opened this one.
                    PhoneDirectHotspotScreen(onBack = { finish() }, onGoTransfer = { finish() })
                }
            }
        }
    }
}

/**
 * Navigation comes in through the two callbacks, so whoever hosts the screen decides what back and
 * continue do.
 */
@Composable
internal fun PhoneDirectHotspotScreen(
    onBack: () -> Unit,
    onGoTransfer: () -> Unit,
) {
    val context = LocalContext.current
    // collectAsState() with no initial value needs a StateFlow; each new value recomposes the
    // screen, which is how the status card switches without polling.
    val state by PhoneDirectHotspotManager.state.collectAsState()
    // Uses remember and not rememberSaveable, so the flag survives recomposition but resets when
    // the activity is recreated, which hides the denied card until the next refused request.
    var permissionDenied by remember { mutableStateOf(false) }

    // The launcher has to be registered during composition, before any click can use it. A grant
    // clears the flag and starts the manager. A refusal shows the card, and because the manager is
    // not called, the status stays as it was.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        permissionDenied = !granted
        if (granted) PhoneDirectHotspotManager.start(context)
    }

    // safeDrawingPadding comes before verticalScroll, so the system-bar insets stay fixed while
    // the steps and cards scroll on small screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.bpf_v1_9h1_title),
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
            )
            TextButton(onClick = onBack) { Text(stringResource(R.string.bpf_v1_9_back)) }
        }

        Text(
            stringResource(R.string.bpf_v1_9h1_intro),
            style = MaterialTheme.typography.bodyLarge,
        )

        // The instructions stay visible in every status.
        DirectHotspotStepsCard()

        // Shown only after a refused permission request; a later grant, from either path, hides it
        // again.
        if (permissionDenied) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Text(
                    stringResource(R.string.bpf_v1_9h1_permission_denied),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(14.dp),
                )
            }
        }

        // The IDLE and FAILED buttons both use this onStart, so a retry goes through the same
        // version and permission checks as the first attempt.
        DirectHotspotStateCard(
            state = state,
            onStart = {
                // From Android 13 on, starting the hotspot needs the nearby Wi-Fi devices permission.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    PhoneDirectHotspotManager.start(context)
                } else {
                    // Checking first skips the system dialog when access was already given. For
                    // example, on an API 33 device where the user granted it earlier, a tap starts
                    // the hotspot at once and clears any old denied flag.
                    val granted = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.NEARBY_WIFI_DEVICES,
                    ) == PackageManager.PERMISSION_GRANTED
                    if (granted) {
                        permissionDenied = false
                        PhoneDirectHotspotManager.start(context)
                    } else {
                        // The result arrives later in the launcher callback above, and that
                        // callback is the only place this path calls start.
                        permissionLauncher.launch(Manifest.permission.NEARBY_WIFI_DEVICES)
                    }
                }
            },
            onStop = { PhoneDirectHotspotManager.stop() },
            onOpenNetworkSettings = {
                context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            },
        )

        // The continue button exists only while ACTIVE. In the activity, onGoTransfer just calls
        // finish, and stop is not called on this path.
        if (state.status == PhoneDirectHotspotStatus.ACTIVE) {
            Button(
                onClick = onGoTransfer,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.bpf_v1_9h1_go_transfer)) }
            Text(
                stringResource(R.string.bpf_v1_9h1_active_note),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Has no state or parameters: a fixed sequence of string resources, shown in the order written
 * here.
 */
@Composable
private fun DirectHotspotStepsCard() {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(stringResource(R.string.bpf_v1_9h1_steps_title), fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.bpf_v1_9h2_step_1_unlock))
            Text(stringResource(R.string.bpf_v1_9h1_step_1))
            Text(stringResource(R.string.bpf_v1_9h1_step_2))
            Text(stringResource(R.string.bpf_v1_9h1_step_3))
            Text(stringResource(R.string.bpf_v1_9h1_step_4))
            Text(stringResource(R.string.bpf_v1_9h1_step_5))
            Text(stringResource(R.string.bpf_v1_9h1_note_chinese))
        }
    }
}

/**
 * Stateless: all data arrives through state and the three callbacks. Each branch sets both the
 * message and the action the user can take.
 */
@Composable
private fun DirectHotspotStateCard(
    state: PhoneDirectHotspotState,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onOpenNetworkSettings: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            when (state.status) {
                PhoneDirectHotspotStatus.IDLE -> {
                    Text(stringResource(R.string.bpf_v1_9h1_idle))
                    Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.bpf_v1_9h1_start))
                    }
                }
                // No button is shown while starting, so repeated taps cannot send a second start
                // request.
                PhoneDirectHotspotStatus.STARTING -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator()
                        Text(stringResource(R.string.bpf_v1_9h1_starting))
                    }
                }
                PhoneDirectHotspotStatus.ACTIVE -> {
                    Text(
                        stringResource(R.string.bpf_v1_9h1_active),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                    )
                    // Lets the user long-press to select and copy the network name and password
                    // shown below.
                    SelectionContainer {
                        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            // A null field is shown as "-", so the format string always gets a
                            // value.
                            Text(
                                stringResource(R.string.bpf_v1_9h1_ssid, state.ssid ?: "-"),
                                fontWeight = FontWeight.SemiBold,
                            )
                            Text(
                                stringResource(R.string.bpf_v1_9h1_password, state.passphrase ?: "-"),
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                    Text(
                        stringResource(R.string.bpf_v1_9h1_connect_pad),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        stringResource(R.string.bpf_v1_9h2_system_password_note),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    OutlinedButton(onClick = onStop, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.bpf_v1_9h1_stop))
                    }
                }
                // A null failureReason is passed as 0 to the format string, and the reason is
                // shown as a raw value. The retry button below reuses onStart.
                PhoneDirectHotspotStatus.FAILED -> {
                    Text(
                        stringResource(
                            R.string.bpf_v1_9h1_failed,
                            state.failureReason ?: 0,
                        ),
                        color = MaterialTheme.colorScheme.error,
                    )
                    Button(onClick = onStart, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.bpf_v1_9h1_start))
                    }
                }
                // No start button appears here; the only action offered is the settings shortcut.
                PhoneDirectHotspotStatus.UNSUPPORTED -> {
                    Text(stringResource(R.string.bpf_v1_9h1_unsupported))
                    Button(onClick = onOpenNetworkSettings, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.bpf_v1_9h1_open_network_settings))
                    }
                }
            }
        }
    }
}
