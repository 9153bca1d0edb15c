/*
 * Lists the devices bound to the active cloud family and lets an owner or admin unbind frame
 * devices. The activity passes a lazily built CloudFamilyRepository and finish() to the screen
 * composable, which holds all of its state in remembered Compose states. load() runs from a
 * LaunchedEffect keyed on refreshTick and sets a FamilyDeviceGate that picks the body to draw.
 * Removing a frame goes through a confirm dialog and then removeFamilyDevice, which writes results
 * back into the shared state holders.
 */
package com.example.bestphotoframe.ui.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.cloud.CloudApiException
import com.example.bestphotoframe.foundation.family.CloudFamilyDeviceSummary
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.family.CloudFamilySummary
import kotlinx.coroutines.launch

/**
 * Hosts the screen inside a Material theme and a full-size surface, passing finish() as the back
 * action.
 */
class FamilyDeviceManagementActivity : ComponentActivity() {
    /**
     * Built on first use inside setContent, when applicationContext is available; each activity
     * instance, including one recreated after a configuration change, gets its own repository.
     */
    private val familyRepository by lazy { CloudFamilyRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(Modifier.fillMaxSize()) {
                    FamilyDeviceManagementScreen(familyRepository) { finish() }
                }
            }
        }
    }
}

/**
 * Holds all state in remember, so it survives recomposition but not activity recreation, which
 * starts again from LOADING.
 */
@Composable
fun FamilyDeviceManagementScreen(
    familyRepository: CloudFamilyRepository,
    onBack: () -> Unit
) {
    // Tied to this composition, so a removal launched here is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Starts at LOADING so the first frame shows a spinner before the first load() finishes.
    var gate by remember { mutableStateOf(FamilyDeviceGate.LOADING) }
    var family by remember { mutableStateOf<CloudFamilySummary?>(null) }
    // Held as states too, so the removal piece can set them.
    val devicesState = remember { mutableStateOf<List<CloudFamilyDeviceSummary>>(emptyList()) }
    var devices by devicesState
    // Id of the device whose unbind is in flight; while it is non-null the dialog buttons, dialog
    // dismissal and the refresh button are disabled.
    val removingDeviceIdState = remember { mutableStateOf<String?>(null) }
    var removingDeviceId by removingDeviceIdState
    val pendingRemoveDeviceState = remember { mutableStateOf<CloudFamilyDeviceSummary?>(null) }
    var pendingRemoveDevice by pendingRemoveDeviceState
    // String resource id of the current status or error text, or null for none.
    val messageResState = remember { mutableStateOf<Int?>(null) }
    var messageRes by messageResState
    // Incrementing this re-runs load() through the LaunchedEffect below.
    var refreshTick by remember { mutableStateOf(0) }

    // Runs only on the LaunchedEffect coroutine: it shows the spinner and clears the message, then
    // a null or blank active id ends at NEED_FAMILY without any network call. Otherwise the id is
    // looked up in listFamilies(); no match also ends at NEED_FAMILY, and a match loads its
    // devices and ends at READY.
    suspend fun load() {
        gate = FamilyDeviceGate.LOADING
        messageRes = null
        val familyId = familyRepository.activeFamilyId()
        if (familyId.isNullOrBlank()) {
            family = null
            devices = emptyList()
            gate = FamilyDeviceGate.NEED_FAMILY
            return
        }
        // Any exception from listFamilies() or listFamilyDevices() ends in onFailure, which wipes
        // family and devices so nothing from an earlier load shows under the login or error card.
        runCatching {
            val selectedFamily = familyRepository.listFamilies().firstOrNull { it.id == familyId }
            if (selectedFamily == null) {
                family = null
                devices = emptyList()
                gate = FamilyDeviceGate.NEED_FAMILY
                // Leaves only the runCatching block, which still counts as success, so onFailure
                // is skipped and the NEED_FAMILY state stands.
                return@runCatching
            }
            family = selectedFamily
            devices = familyRepository.listFamilyDevices(selectedFamily.id)
            // The gate changes only after family and devices are both set, so the READY body never
            // renders with the previous device list.
            gate = FamilyDeviceGate.READY
        }.onFailure { error ->
            family = null
            devices = emptyList()
            // An exact message match sends a missing session to the login card with no message;
            // every other failure goes to ERROR with text from familyDeviceErrorMessageRes.
            if (error.message == "auth_session_missing") {
                gate = FamilyDeviceGate.NEED_LOGIN
            } else {
                gate = FamilyDeviceGate.ERROR
                messageRes = familyDeviceErrorMessageRes(error)
            }
        }
    }

    // Runs load() on first composition and again on each refreshTick change, cancelling any load
    // still running; a refresh tap moving the tick from 0 to 1 starts a fresh load.
    LaunchedEffect(refreshTick) {
        load()
    }

    // The role is upper-cased, so "owner" or "Admin" both count as managers; with no family loaded
    // the role is null and isManager is false.
    val role = family?.role?.uppercase()
    val isManager = role == "OWNER" || role == "ADMIN"
    val actionBusy = removingDeviceId != null
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        TextButton(onClick = onBack) {
            Text(stringResource(R.string.bpf_family_devices_back))
        }
        Text(
            stringResource(R.string.bpf_family_devices_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Text(
            stringResource(R.string.bpf_family_devices_description),
            style = MaterialTheme.typography.bodyLarge
        )
        // Exactly one body per gate value; the back button, title, description and LAN note around
        // it always render.
        when (gate) {
            FamilyDeviceGate.LOADING -> CircularProgressIndicator()
            FamilyDeviceGate.NEED_LOGIN -> FamilyDeviceGateCard(
                titleRes = R.string.bpf_family_devices_need_login,
                bodyRes = R.string.bpf_family_devices_need_login_body
            )
            FamilyDeviceGate.NEED_FAMILY -> FamilyDeviceGateCard(
                titleRes = R.string.bpf_family_devices_need_family,
                bodyRes = R.string.bpf_family_devices_need_family_body
            )
            FamilyDeviceGate.ERROR -> {
                FamilyDeviceGateCard(
                    titleRes = R.string.bpf_family_devices_load_error,
                    bodyRes = messageRes ?: R.string.bpf_family_devices_network_error
                )
                // Bumping the tick relaunches the LaunchedEffect, which reruns load().
                Button(onClick = { refreshTick++ }) {
                    Text(stringResource(R.string.bpf_family_devices_refresh))
                }
            }
            FamilyDeviceGate.READY -> {
                // Copied to a local val because the delegated var cannot be smart-cast to
                // non-null.
                val currentFamily = family
                if (currentFamily != null) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(
                                stringResource(R.string.bpf_family_devices_current_family),
                                style = MaterialTheme.typography.bodySmall
                            )
                            Text(
                                currentFamily.name,
                                style = MaterialTheme.typography.titleLarge,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                stringResource(R.string.bpf_family_devices_count, devices.size),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
                // Removal results, success or error, appear here because removal never moves the
                // gate away from READY.
                messageRes?.let { key ->
                    Text(
                        stringResource(key),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
                if (devices.isEmpty()) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(
                                stringResource(R.string.bpf_family_devices_empty),
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleMedium
                            )
                            Text(
                                stringResource(R.string.bpf_family_devices_empty_body),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                } else {
                    // Only the card whose deviceId matches removingDeviceId shows as busy; remove
                    // buttons appear only for managers on frame devices.
                    devices.forEach { device ->
                        FamilyDeviceCard(
                            device = device,
                            canManage = isManager,
                            busy = removingDeviceId == device.deviceId,
                            onRemoveFrame = { pendingRemoveDevice = device }
                        )
                    }
                }
                Text(
                    stringResource(
                        if (isManager) {
                            R.string.bpf_family_devices_manager_note
                        } else {
                            R.string.bpf_family_devices_member_note
                        }
                    ),
                    style = MaterialTheme.typography.bodySmall
                )
                // Disabled during a removal so a reload cannot replace the device list or clear
                // the message while the removal is still writing them.
                OutlinedButton(
                    onClick = { refreshTick++ },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !actionBusy
                ) {
                    Text(stringResource(R.string.bpf_family_detail_refresh))
                }
            }
        }
        Text(
            stringResource(R.string.bpf_family_devices_lan_note),
            style = MaterialTheme.typography.bodySmall
        )
    }
    val device = pendingRemoveDevice
    if (device != null) {
        AlertDialog(
            onDismissRequest = {
                if (removingDeviceId == null) {
                    pendingRemoveDevice = null
                }
            },
            title = { Text(stringResource(R.string.bpf_family_devices_remove_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.bpf_family_devices_remove_body,
                        familyDeviceDisplayName(device)
                    )
                )
            },
            confirmButton = {
                TextButton(
                    enabled = removingDeviceId == null,
                    onClick = {
                        val currentFamily = family
                        if (currentFamily == null) {
                            // Without a loaded family there is no id to unbind from, so the dialog
                            // closes and the need-family text is shown instead.
                            messageRes = R.string.bpf_family_devices_need_family
                            pendingRemoveDevice = null
                            return@TextButton
                        }
                        removingDeviceId = device.deviceId
                        messageRes = null
                        scope.launch {
                            // Receives the state holders rather than the delegated vars so it can
                            // write the list, message, dialog and busy id from outside this
                            // composable.
                            removeFamilyDevice(
                                familyRepository, currentFamily, device, devicesState, messageResState,
                                pendingRemoveDeviceState, removingDeviceIdState,
                            )
                        }
                    }
                ) {
                    Text(stringResource(R.string.bpf_family_devices_remove_confirm))
                }
            },
            dismissButton = {
                TextButton(
                    enabled = removingDeviceId == null,
                    onClick = { pendingRemoveDevice = null }
                ) {
                    Text(stringResource(R.string.bpf_family_devices_remove_cancel))
                }
            }
        )
    }
}

/**
 * The type check is case-insensitive and any type other than FRAME is labelled a phone; busy
 * disables the remove button and swaps its label to the removing text.
 */
@Composable
private fun FamilyDeviceCard(
    device: CloudFamilyDeviceSummary,
    canManage: Boolean,
    busy: Boolean,
    onRemoveFrame: () -> Unit
) {
    val isFrame = device.deviceType.uppercase() == "FRAME"
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                familyDeviceDisplayName(device),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                stringResource(
                    if (isFrame) {
                        R.string.bpf_family_devices_type_frame
                    } else {
                        R.string.bpf_family_devices_type_phone
                    }
                ),
                style = MaterialTheme.typography.bodySmall
            )
            // The model line is skipped when the model is null or blank.
            device.model?.takeIf { it.isNotBlank() }?.let { model ->
                Text(model, style = MaterialTheme.typography.bodyMedium)
            }
            if (isFrame && canManage) {
                OutlinedButton(
                    onClick = onRemoveFrame,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        stringResource(
                            if (busy) {
                                R.string.bpf_family_devices_removing
                            } else {
                                R.string.bpf_family_devices_remove_frame
                            }
                        )
                    )
                }
            }
        }
    }
}

/**
 * Title-and-body card shared by the login, no-family and error gates.
 */
@Composable
private fun FamilyDeviceGateCard(titleRes: Int, bodyRes: Int) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(titleRes), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(stringResource(bodyRes), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * Picks the first non-blank of display name and model, else a literal chosen by type; for example,
 * displayName " " with model "X1" gives "X1", and both null with type "frame" gives "Frame".
 */
private fun familyDeviceDisplayName(device: CloudFamilyDeviceSummary): String =
    device.displayName?.takeIf { it.isNotBlank() }
        ?: device.model?.takeIf { it.isNotBlank() }
        ?: if (device.deviceType.uppercase() == "FRAME") "Frame" else "Phone"

/**
 * Exact message matches are checked before the HTTP status of a CloudApiException; for example, a
 * CloudApiException with status 403 and any other message gives no_permission, while a plain
 * exception with message "timeout" gives the network-error text.
 */
internal fun familyDeviceErrorMessageRes(error: Throwable): Int {
    val apiError = error as? CloudApiException
    return when {
        error.message == "auth_session_missing" -> R.string.bpf_family_devices_need_login
        error.message == "active_family_missing" -> R.string.bpf_family_devices_need_family
        apiError?.statusCode == 403 -> R.string.bpf_family_devices_no_permission
        apiError?.statusCode == 404 -> R.string.bpf_family_devices_not_found
        else -> R.string.bpf_family_devices_network_error
    }
}
