/*
 * Shows the account screen under the Mine tab: an email form that logs in or registers, or, once
 * signed in, the account, this phone's registration status, family shortcuts and logout.
 * PhoneAccountActivity hosts PhoneAccountScreen, which owns all form and session state. The
 * signed-out and signed-in composables only render values and report events back. On first
 * composition the screen restores the stored session, and until that finishes it draws an empty
 * card. Network work runs in coroutines on the screen's scope and is handed the MutableState
 * holders themselves, so results written there recompose the screen.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.auth.AuthBootstrapResult
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.auth.StoredAuthSession
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository
import com.example.bestphotoframe.foundation.role.ProductRole
import com.example.bestphotoframe.foundation.role.ProductRoleSwitchManager
import com.example.bestphotoframe.foundation.support.SupportActions
import com.example.bestphotoframe.foundation.update.AppUpdateVersion
import com.example.bestphotoframe.ui.commercial.PhoneFamilyAdFreePurchaseCard
import com.example.bestphotoframe.ui.update.AppUpdateActivity
import kotlinx.coroutines.launch

/**
 * Wraps the screen in a Scaffold whose bottom bar marks the Mine tab. Tab taps and the screen's
 * frame shortcut both go through openPhonePrimaryTab.
 */
class PhoneAccountActivity : ComponentActivity() {
    /**
     * Created on first access and bound to the application context; the same instance is passed to
     * every recomposition of the screen.
     */
    private val repository by lazy { CloudAuthRepository(applicationContext) }
    private val familyRepository by lazy { CloudFamilyRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra reads as false, so an intent built without intent() gets the plain
        // sign-in title.
        val returnToFrameAfterAuth = intent.getBooleanExtra(EXTRA_RETURN_TO_FRAME_AFTER_AUTH, false)
        setContent {
            MaterialTheme {
                Scaffold(
                    bottomBar = {
                        PhoneBottomNavigation(PhonePrimaryTab.MINE) { tab ->
                            openPhonePrimaryTab(tab)
                        }
                    }
                ) { innerPadding ->
                    Surface(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                        // onOpenFrameTab opens the family tab. It is used by the signed-in button
                        // and is also forwarded to the auth helper after a submit.
                        PhoneAccountScreen(
                            repository = repository,
                            familyRepository = familyRepository,
                            returnToFrameAfterAuth = returnToFrameAfterAuth,
                            onOpenFrameTab = {
                                openPhonePrimaryTab(PhonePrimaryTab.FAMILY)
                            },
                        )
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The key is private, so intent() is the only way shown here to set the flag that onCreate
         * reads.
         */
        private const val EXTRA_RETURN_TO_FRAME_AFTER_AUTH = "return_to_frame_after_auth"

        /**
         * Builds the explicit intent for this activity. returnToFrameAfterAuth changes the sign-in
         * heading and is passed on to the auth helper.
         */
        fun intent(context: Context, returnToFrameAfterAuth: Boolean): Intent {
            return Intent(context, PhoneAccountActivity::class.java)
                .putExtra(EXTRA_RETURN_TO_FRAME_AFTER_AUTH, returnToFrameAfterAuth)
        }
    }
}

/**
 * Chooses between loading, signed-out and signed-in content. The header, purchase card, usage-mode
 * card and app-and-help card are shown in every case.
 */
@Composable
internal fun PhoneAccountScreen(
    repository: CloudAuthRepository,
    familyRepository: CloudFamilyRepository,
    returnToFrameAfterAuth: Boolean,
    onOpenFrameTab: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays false until the restore in LaunchedEffect finishes on either path. While it is false
    // neither form is drawn, so the signed-out form does not flash before a stored session is
    // found.
    var loaded by remember { mutableStateOf(false) }
    // Held as states too, so the auth pieces can set them.
    val sessionState = remember { mutableStateOf<StoredAuthSession?>(null) }
    var session by sessionState
    // Three-valued: true means a device was reported, while false and null both offer a retry. The
    // restore itself only ever sets true or null.
    val phoneRegisteredState = remember { mutableStateOf<Boolean?>(null) }
    var phoneRegistered by phoneRegisteredState
    // Holds a string resource id rather than text, so it is resolved when drawn; null hides the
    // message line.
    val messageState = remember { mutableStateOf<Int?>(null) }
    var message by messageState
    val modeState = remember { mutableStateOf(AccountFormMode.LOGIN) }
    var mode by modeState
    var email by remember { mutableStateOf("") }
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val displayNameState = remember { mutableStateOf("") }
    var displayName by displayNameState
    // Set to true before each launched network call, and while it is true every input and button
    // is disabled. Clearing it is left to the helpers that receive busyState.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Opened by the usage-mode card's switch action; the dialog it controls switches the role to
    // FRAME.
    var switchToPhoneDialogOpen by remember { mutableStateOf(false) }

    // The Unit key runs the restore once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        // On success, a null bootstrap leaves the user signed out, and a bootstrap without a
        // device leaves phone status unknown (null) rather than false. On failure, the locally
        // cached currentSession is shown instead, so a failed restore can still display the last
        // stored account alongside the error message.
        runCatching { repository.restoreSession() }
            .onSuccess { bootstrap ->
                session = bootstrap?.session
                phoneRegistered = if (bootstrap?.device != null) true else null
            }.onFailure { throwable ->
                session = repository.currentSession()
                phoneRegistered = null
                message = accountErrorMessageRes(throwable)
            }
        // Reached after either onSuccess or onFailure, because runCatching captures the exception
        // instead of rethrowing it.
        loaded = true
    }

    // Confirm closes the dialog before calling switchRole with FRAME. Dismiss and outside taps
    // only close it.
    if (switchToPhoneDialogOpen) {
        AlertDialog(
            onDismissRequest = { switchToPhoneDialogOpen = false },
            title = { Text(stringResource(R.string.bpf_role_switch_phone_title)) },
            text = {
                Text(stringResource(R.string.bpf_role_switch_phone_message))
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        switchToPhoneDialogOpen = false
                        ProductRoleSwitchManager.switchRole(context, ProductRole.FRAME)
                    },
                ) {
                    Text(stringResource(R.string.bpf_role_switch_to_frame))
                }
            },
            dismissButton = {
                TextButton(onClick = { switchToPhoneDialogOpen = false }) {
                    Text(stringResource(R.string.bpf_role_switch_cancel))
                }
            },
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PhoneWorkflowHeader(
            title = stringResource(R.string.bpf_v1_6a_mine_title),
            subtitle = stringResource(R.string.bpf_v1_6a_mine_subtitle),
        )
        PhoneFamilyAdFreePurchaseCard(Modifier.fillMaxWidth())

        // The empty card holds the form's place in the layout while the restore is running.
        if (!loaded) {
            Card(modifier = Modifier.fillMaxWidth()) {}
        } else {
            // Copied to a local val so the null check smart-casts, which a delegated var property
            // cannot do.
            val activeSession = session
            if (activeSession == null) {
                SignedOutAccountContent(
                    mode = mode,
                    email = email,
                    onEmailChange = { email = it },
                    password = password,
                    onPasswordChange = { password = it },
                    displayName = displayName,
                    onDisplayNameChange = { displayName = it },
                    busy = busy,
                    messageRes = message,
                    returnToFrameAfterAuth = returnToFrameAfterAuth,
                    onModeChange = {
                        mode = it
                        message = null
                    },
                    onSubmit = {
                        val normalizedEmail = email.trim()
                        when {
                            // Checks run in order and stop at the first failure: trimmed email
                            // blank, then password blank, then, only in register mode, a password
                            // shorter than 6 characters. For example, registering with the
                            // 5-character password abc12 shows the short-password message, while
                            // logging in with it goes to the server. The password is not trimmed.
                            normalizedEmail.isBlank() -> {
                                message = R.string.bpf_account_error_email_required
                            }
                            password.isBlank() -> {
                                message = R.string.bpf_account_error_password_required
                            }
                            mode == AccountFormMode.REGISTER && password.length < 6 -> {
                                message = R.string.bpf_account_error_password_short
                            }
                            else -> {
                                // Busy is set and the message cleared before the launch, so the
                                // form locks on the same frame as the tap.
                                busy = true
                                message = null
                                scope.launch {
                                    // Receives the state holders rather than their values, so
                                    // anything it writes to session, mode, password, display name,
                                    // phone status, message or busy recomposes this screen. Only
                                    // the email is passed as a plain, trimmed value.
                                    authenticatePhoneAccount(
                                        repository, normalizedEmail, modeState, passwordState, displayNameState,
                                        returnToFrameAfterAuth, onOpenFrameTab, sessionState, phoneRegisteredState,
                                        messageState, busyState,
                                    )
                                }
                            }
                        }
                    },
                )
            } else {
                SignedInAccountContent(
                    session = activeSession,
                    phoneRegistered = phoneRegistered,
                    busy = busy,
                    messageRes = message,
                    onOpenFrameTab = onOpenFrameTab,
                    onRetryPhoneRegistration = {
                        busy = true
                        message = null
                        scope.launch {
                            // Follows the same pattern as submit: the screen locks and clears its
                            // message first, and the helper reports back through
                            // phoneRegisteredState, messageState and busyState.
                            registerCurrentPhone(repository, phoneRegisteredState, messageState, busyState)
                        }
                    },
                    onLogout = {
                        busy = true
                        message = null
                        scope.launch {
                            // Gets both repositories plus sessionState; if it sets the session to
                            // null, the screen falls back to the signed-out form.
                            signOutPhoneAccount(
                                repository, familyRepository, sessionState, phoneRegisteredState, messageState, busyState,
                            )
                        }
                    },
                )
            }
        }
        // Shown in every state, including while the session is still loading.
        PhoneUsageModeCard(
            onSwitchToFrame = { switchToPhoneDialogOpen = true },
        )
        // Keyed on context, so the version name is read once rather than on every recomposition.
        val packageVersionName = remember(context) {
            AppUpdateVersion.versionName(context)
        }
        // Check update starts the update screen built by manualIntent, and feedback hands off to
        // SupportActions.
        PhoneAppAndHelpCard(
            versionName = packageVersionName,
            onCheckUpdate = {
                context.startActivity(AppUpdateActivity.manualIntent(context))
            },
            onFeedback = {
                SupportActions.openFeedbackEmail(context)
            },
        )
    }
}

/**
 * A static card describing phone mode. Its only event is the switch action, which the caller turns
 * into a confirmation dialog instead of switching right away.
 */
@Composable
private fun PhoneUsageModeCard(
    onSwitchToFrame: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.bpf_v1_9h5_usage_mode_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.bpf_v1_9h5_current_phone_mode),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = stringResource(R.string.bpf_v1_9h5_phone_mode_hint),
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedButton(
                onClick = onSwitchToFrame,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.bpf_role_switch_switch_to_frame_action))
            }
        }
    }
}

/**
 * Shows the version name and two actions. The contact line is a fixed literal rather than a string
 * resource, so it is not localized.
 */
@Composable
private fun PhoneAppAndHelpCard(
    versionName: String,
    onCheckUpdate: () -> Unit,
    onFeedback: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = stringResource(R.string.bpf_v1_7d_app_and_help_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.bpf_v1_7d_current_version, versionName),
                style = MaterialTheme.typography.bodyMedium,
            )
            TextButton(onClick = onCheckUpdate) {
                Text(stringResource(R.string.bpf_v1_7d_check_update))
            }
            TextButton(onClick = onFeedback) {
                Text(stringResource(R.string.bpf_v1_7d_send_feedback))
            }
            Text(
                text = "feedback@mail.example",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A stateless form: every value comes from the caller and every edit or tap goes back through a
 * callback, so validation and submission stay in PhoneAccountScreen.
 */
@Composable
private fun SignedOutAccountContent(
    mode: AccountFormMode,
    email: String,
    onEmailChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    displayName: String,
    onDisplayNameChange: (String) -> Unit,
    busy: Boolean,
    messageRes: Int?,
    returnToFrameAfterAuth: Boolean,
    onModeChange: (AccountFormMode) -> Unit,
    onSubmit: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = stringResource(
                    if (returnToFrameAfterAuth) {
                        R.string.bpf_v1_6a_sign_in_for_frame
                    } else {
                        R.string.bpf_v1_6a_sign_in_title
                    },
                ),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = stringResource(R.string.bpf_v1_6a_sign_in_body),
                style = MaterialTheme.typography.bodyMedium,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The mode chips are disabled while busy, so the mode cannot change under a
                // running request.
                FilterChip(
                    selected = mode == AccountFormMode.LOGIN,
                    onClick = { onModeChange(AccountFormMode.LOGIN) },
                    label = { Text(stringResource(R.string.bpf_v1_6a_mode_login)) },
                    enabled = !busy,
                )
                FilterChip(
                    selected = mode == AccountFormMode.REGISTER,
                    onClick = { onModeChange(AccountFormMode.REGISTER) },
                    label = { Text(stringResource(R.string.bpf_v1_6a_mode_register)) },
                    enabled = !busy,
                )
            }
            // The display-name field exists only in register mode. Switching back to login hides
            // it, but its value stays in the caller's state.
            if (mode == AccountFormMode.REGISTER) {
                OutlinedTextField(
                    value = displayName,
                    onValueChange = { onDisplayNameChange(it) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    singleLine = true,
                    label = { Text(stringResource(R.string.bpf_account_display_name)) },
                )
            }
            OutlinedTextField(
                value = email,
                onValueChange = { onEmailChange(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                label = { Text(stringResource(R.string.bpf_account_email)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            // Register mode adds a hint under the field; login passes null, so no supporting slot
            // is drawn.
            OutlinedTextField(
                value = password,
                onValueChange = { onPasswordChange(it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                label = { Text(stringResource(R.string.bpf_account_password)) },
                supportingText = if (mode == AccountFormMode.REGISTER) {
                    { Text(stringResource(R.string.bpf_account_password_hint)) }
                } else {
                    null
                },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            // Shows the validation or server message set by the caller, resolved from its resource
            // id.
            if (messageRes != null) {
                Text(
                    text = stringResource(messageRes),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Button(
                onClick = onSubmit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                // While busy, a spinner replaces the label and the button is disabled, so a second
                // submit cannot start.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        text = stringResource(
                            if (mode == AccountFormMode.LOGIN) {
                                R.string.bpf_account_login
                            } else {
                                R.string.bpf_account_register
                            },
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Shows the account identity, this phone's status, and the family and logout actions; every action
 * is disabled while busy.
 */
@Composable
private fun SignedInAccountContent(
    session: StoredAuthSession,
    phoneRegistered: Boolean?,
    busy: Boolean,
    messageRes: Int?,
    onOpenFrameTab: () -> Unit,
    onRetryPhoneRegistration: () -> Unit,
    onLogout: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.bpf_v1_6a_account_ready),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // A null or blank display name hides this line; the email is always shown.
            val displayName = session.user.displayName?.takeIf { it.isNotBlank() }
            if (displayName != null) {
                Text(
                    text = displayName,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = session.user.email,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = stringResource(R.string.bpf_v1_6a_this_phone),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // True shows ready, false shows pending and null shows unverified. The retry button
            // appears for both false and null.
            Text(
                text = when (phoneRegistered) {
                    true -> stringResource(R.string.bpf_v1_6a_phone_ready)
                    false -> stringResource(R.string.bpf_v1_6a_phone_pending)
                    null -> stringResource(R.string.bpf_v1_6a_phone_unverified)
                },
                style = MaterialTheme.typography.bodyMedium,
            )
            if (phoneRegistered != true) {
                TextButton(
                    onClick = onRetryPhoneRegistration,
                    enabled = !busy,
                ) {
                    Text(stringResource(R.string.bpf_account_retry_phone))
                }
            }
        }
    }
    // The message sits below both cards, because this composable emits straight into the caller's
    // Column.
    if (messageRes != null) {
        Text(
            text = stringResource(messageRes),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    Button(
        onClick = onOpenFrameTab,
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy,
    ) {
        Text(stringResource(R.string.bpf_v1_5b_open_frame_tab))
    }
    // The cloud family: choose, create or join one, invite family members, and its devices.
    val context = LocalContext.current
    // Each pair is a label resource and the activity it opens with a plain explicit intent that
    // carries no extras. Adding a family screen means adding one pair here.
    listOf(
        R.string.bpf_c4e_family_manage_title to PhoneFamilyChooserActivity::class.java,
        R.string.bpf_c4e_frame_invite_action to PhoneFamilyInviteActivity::class.java,
        R.string.bpf_family_devices_title to FamilyDeviceManagementActivity::class.java,
    ).forEach { (label, screen) ->
        OutlinedButton(
            onClick = { context.startActivity(Intent(context, screen)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            Text(stringResource(label))
        }
    }
    HorizontalDivider()
    TextButton(
        onClick = onLogout,
        enabled = !busy,
    ) {
        Text(stringResource(R.string.bpf_account_logout))
    }
}

/**
 * Picks the post-login message: a bootstrap with a device gets the success text, and any other
 * bootstrap gets the pending text.
 */
internal fun bootstrapMessageRes(result: AuthBootstrapResult): Int {
    if (result.device != null) {
        return R.string.bpf_account_login_device_ok
    }
    return R.string.bpf_account_login_device_pending
}

/**
 * Maps an error to a message by matching substrings of its text, and the first match wins. A null
 * message becomes empty and falls through to the network error. For example, a message containing
 * :401: maps to the session error, while a timeout with neither marker maps to the network error.
 */
internal fun accountErrorMessageRes(throwable: Throwable): Int {
    val message = throwable.message.orEmpty()
    return when {
        message.contains("invalid_credentials") -> R.string.bpf_account_error_credentials
        message.contains("email_already_registered") -> R.string.bpf_account_error_registered
        // The surrounding colons keep this check from matching text that merely contains 401
        // inside a longer number.
        message.contains("auth_session_missing") || message.contains(":401:") -> R.string.bpf_account_error_session
        else -> R.string.bpf_account_error_network
    }
}
