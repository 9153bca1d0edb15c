/*
 * Runs a password login or registration, chosen by the form mode, and writes the outcome into
 * shared Compose state: the session, the phone-registration flag, the message resource and the
 * busy flag.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.auth.StoredAuthSession

internal suspend fun authenticatePhoneAccount(
    repository: CloudAuthRepository,
    normalizedEmail: String,
    mode: MutableState<AccountFormMode>,
    password: MutableState<String>,
    displayName: MutableState<String>,
    returnToFrameAfterAuth: Boolean,
    onOpenFrameTab: () -> Unit,
    session: MutableState<StoredAuthSession?>,
    phoneRegistered: MutableState<Boolean?>,
    messageRes: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        if (mode.value == AccountFormMode.LOGIN) {
            repository.loginPassword(normalizedEmail, password.value)
        } else {
            repository.registerPassword(
                normalizedEmail,
                password.value,
                displayName.value.trim().ifEmpty { null },
            )
        }
    }.onSuccess { bootstrap ->
        session.value = bootstrap.session
        // The phone counts as registered only when the bootstrap includes a device.
        phoneRegistered.value = bootstrap.device != null
        // The password is cleared only on success, so a failed attempt leaves it in the form.
        password.value = ""
        messageRes.value = bootstrapMessageRes(bootstrap)
        if (returnToFrameAfterAuth) {
            onOpenFrameTab()
        }
    }.onFailure { error ->
        messageRes.value = accountErrorMessageRes(error)
    }
    // Runs after either outcome; this function never sets busy to true.
    busy.value = false
}
