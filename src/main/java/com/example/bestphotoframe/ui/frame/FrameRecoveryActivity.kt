/*
 * Shows a recovery screen for a frame that finds media from an earlier install in shared storage.
 * If the repository reports media already restored, onCreate clears the recovery hold and goes
 * straight to FrameHomeActivity. Otherwise the screen checks storage permissions and then calls
 * inspectAndProtect. The result picks a RecoveryUiState: trial content can be restored at once,
 * while family content may first need authorization through FrameClaimActivity. Restores run in a
 * coroutine, and success opens the frame home. A failure shows the error text with a retry that
 * runs the inspection again.
 */
package com.example.bestphotoframe.ui.frame

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleStore
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror
import com.example.bestphotoframe.foundation.storage.FrameStorageRecoveryInspection
import com.example.bestphotoframe.foundation.storage.FrameStorageRecoveryRepository
import com.example.bestphotoframe.foundation.storage.FrameStorageRecoveryState
import kotlinx.coroutines.launch

class FrameRecoveryActivity : ComponentActivity() {
    /**
     * Lazy, so applicationContext is not read while the activity is being constructed, before it
     * has a context.
     */
    private val recoveryRepository by lazy { FrameStorageRecoveryRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before either branch, so the role is FRAME whether the screen is skipped or shown.
        ProductRoleStore(applicationContext).role = ProductRole.FRAME

        // The return stops setContent from running after openFrameHome has already finished the
        // activity.
        if (recoveryRepository.hasRestoredMedia()) {
            FrameStorageMirror.setRecoveryHold(applicationContext, false)
            openFrameHome()
            return
        }

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    FrameRecoveryScreen(
                        repository = recoveryRepository,
                        requiredPermissions = requiredStoragePermissions(),
                        onOpenFrame = ::openFrameHome,
                    )
                }
            }
        }
    }

    /**
     * API 33 and later asks for image and video read access, API 29 to 32 for read access only,
     * and older versions for both read and write.
     */
    private fun requiredStoragePermissions(): Array<String> {
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
            )

            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
            )

            else -> arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
            )
        }
    }

    /**
     * finish() takes the recovery screen off the back stack, so Back from the frame home does not
     * return here.
     */
    private fun openFrameHome() {
        startActivity(Intent(this, FrameHomeActivity::class.java))
        finish()
    }
}

@Composable
private fun FrameRecoveryScreen(
    repository: FrameStorageRecoveryRepository,
    requiredPermissions: Array<String>,
    onOpenFrame: () -> Unit,
) {
    val context = LocalContext.current
    val activity = context as Activity
    val scope = rememberCoroutineScope()
    // Starts at CHECKING, so the spinner shows until the first inspection sets a state.
    val state = remember { mutableStateOf(RecoveryUiState.CHECKING) }
    // Holds the latest inspection; restoreFamily and the family auth callback read familyId from
    // it, and the cards read mediaCount, shown as 0 while it is null.
    val inspection = remember { mutableStateOf<FrameStorageRecoveryInspection?>(null) }
    val errorText = remember { mutableStateOf<String?>(null) }

    // Every listed permission must be granted, so a partial grant counts as missing.
    fun hasPermissions(): Boolean = requiredPermissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    // Maps one inspection to a screen state or a jump home, and runs again after the permission
    // dialog and on retry.
    fun inspectNow() {
        // Nothing is inspected without permissions; the permission launcher's result calls
        // inspectNow again.
        if (!hasPermissions()) {
            state.value = RecoveryUiState.PERMISSION_REQUIRED
            return
        }
        val result = repository.inspectAndProtect()
        inspection.value = result
        when (result.state) {
            // With nothing to recover, the screen is skipped and the activity finishes.
            FrameStorageRecoveryState.NONE -> onOpenFrame()
            FrameStorageRecoveryState.INVALID -> {
                errorText.value = result.reason
                state.value = RecoveryUiState.INVALID
            }
            FrameStorageRecoveryState.VALID_TRIAL -> {
                // A valid trial with no recoverable content goes home instead of offering an empty
                // restore.
                if (!result.hasRecoverableContent()) onOpenFrame() else state.value = RecoveryUiState.TRIAL_READY
            }
            // Content present with a non-null familyId that is already authorized gives
            // FAMILY_READY; a null id or a missing authorization gives FAMILY_AUTH_REQUIRED.
            FrameStorageRecoveryState.VALID_FAMILY -> {
                val familyId = result.familyId
                if (!result.hasRecoverableContent()) {
                    onOpenFrame()
                } else if (familyId != null && repository.isFamilyAuthorized(familyId)) {
                    state.value = RecoveryUiState.FAMILY_READY
                } else {
                    state.value = RecoveryUiState.FAMILY_AUTH_REQUIRED
                }
            }
        }
    }

    fun restoreTrial() {
        // Switching to RESTORING first replaces the restore button with the spinner on the next
        // frame.
        state.value = RecoveryUiState.RESTORING
        // Clears any earlier error so a later failure shows only its own message.
        errorText.value = null
        scope.launch {
            runCatching { repository.restoreTrial() }
                .onSuccess { onOpenFrame() }
                .onFailure {
                    // An exception with a null message shows its simple class name instead, for
                    // example IOException.
                    errorText.value = it.message ?: it.javaClass.simpleName
                    state.value = RecoveryUiState.ERROR
                }
        }
    }

    fun restoreFamily() {
        // Returns without changing state when there is no inspection or it carries no familyId.
        val familyId = inspection.value?.familyId ?: return
        state.value = RecoveryUiState.RESTORING
        errorText.value = null
        scope.launch {
            runCatching { repository.restoreFamily(familyId) }
                .onSuccess { onOpenFrame() }
                .onFailure {
                    errorText.value = it.message ?: it.javaClass.simpleName
                    state.value = RecoveryUiState.ERROR
                }
        }
    }

    // Whatever the user chooses, inspectNow checks again; a denial lands back on
    // PERMISSION_REQUIRED.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
        onResult = { inspectNow() }
    )

    // Returns from the family claim screen; restore only once the family is authorized.
    val familyAuthLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { activityResult ->
            val familyId = inspection.value?.familyId
            if (activityResult.resultCode == Activity.RESULT_OK && familyId != null && repository.isFamilyAuthorized(familyId)) {
                restoreFamily()
            } else {
                // A cancelled claim or a family that is still unauthorized returns to the auth
                // prompt, so the user can try again.
                state.value = RecoveryUiState.FAMILY_AUTH_REQUIRED
            }
        }
    )

    // Keyed on Unit, so the first inspection runs once when the screen enters composition, not on
    // each recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        inspectNow()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(R.string.bpf_v1_6l1_recovery_title),
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )

        when (state.value) {
            // Checking and restoring share the spinner, and only the caption differs.
            RecoveryUiState.CHECKING, RecoveryUiState.RESTORING -> {
                CircularProgressIndicator()
                Text(
                    text = stringResource(
                        if (state.value == RecoveryUiState.RESTORING) {
                            R.string.bpf_v1_6l1_recovery_restoring
                        } else {
                            R.string.bpf_v1_6l1_recovery_checking
                        }
                    )
                )
            }

            RecoveryUiState.PERMISSION_REQUIRED -> {
                RecoveryCard(
                    title = stringResource(R.string.bpf_v1_6l1_recovery_permission_title),
                    body = stringResource(R.string.bpf_v1_6l1_recovery_permission_body)
                )
                // Asks for exactly the array that hasPermissions checks.
                Button(
                    onClick = { permissionLauncher.launch(requiredPermissions) },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.bpf_v1_6l1_recovery_allow_permissions))
                }
            }

            RecoveryUiState.TRIAL_READY -> {
                RecoveryCard(
                    title = stringResource(R.string.bpf_v1_6l1_recovery_found_trial),
                    body = stringResource(R.string.bpf_v1_6l1_recovery_found_count, inspection.value?.mediaCount ?: 0)
                )
                Button(
                    onClick = { restoreTrial() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.bpf_v1_6l1_recovery_restore_action))
                }
            }

            RecoveryUiState.FAMILY_AUTH_REQUIRED -> {
                RecoveryCard(
                    title = stringResource(R.string.bpf_v1_6l1_recovery_found_family),
                    body = stringResource(R.string.bpf_v1_6l1_recovery_family_body, inspection.value?.mediaCount ?: 0)
                )
                // return@Button leaves the click handler without launching when no familyId is
                // known; otherwise the expected id goes to the claim screen as an extra.
                Button(
                    onClick = {
                        val familyId = inspection.value?.familyId ?: return@Button
                        val intent = Intent(context, FrameClaimActivity::class.java)
                            .putExtra(FrameClaimActivity.EXTRA_EXPECTED_FAMILY_ID, familyId)
                        familyAuthLauncher.launch(intent)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.bpf_v1_6l1_recovery_open_family_auth))
                }
            }

            RecoveryUiState.FAMILY_READY -> {
                RecoveryCard(
                    title = stringResource(R.string.bpf_v1_6l1_recovery_family_verified),
                    body = stringResource(R.string.bpf_v1_6l1_recovery_found_count, inspection.value?.mediaCount ?: 0)
                )
                Button(
                    onClick = { restoreFamily() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.bpf_v1_6l1_recovery_restore_action))
                }
            }

            RecoveryUiState.INVALID -> {
                RecoveryCard(
                    title = stringResource(R.string.bpf_v1_6l1_recovery_invalid_title),
                    body = stringResource(R.string.bpf_v1_6l1_recovery_invalid_body)
                )
                // INVALID offers no action, only the repository's reason when it is not blank.
                if (!errorText.value.isNullOrBlank()) Text(errorText.value.orEmpty(), style = MaterialTheme.typography.bodySmall)
            }

            RecoveryUiState.ERROR -> {
                RecoveryCard(
                    title = stringResource(R.string.bpf_v1_6l1_recovery_error_title),
                    body = stringResource(R.string.bpf_v1_6l1_recovery_error_body)
                )
                if (!errorText.value.isNullOrBlank()) Text(errorText.value.orEmpty(), style = MaterialTheme.typography.bodySmall)
                // Retry runs a fresh inspection instead of repeating the restore, so the state is
                // chosen again from current storage.
                OutlinedButton(
                    onClick = { inspectNow() },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.bpf_v1_6l1_recovery_retry))
                }
            }
        }

        // Shown below every state, including the spinner.
        Text(
            text = stringResource(R.string.bpf_v1_6l1_recovery_safety_note),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Full-width card with a bold title above plain body text, used by every state except the spinner.
 */
@Composable
private fun RecoveryCard(
    title: String,
    body: String,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )
            Text(body)
        }
    }
}
