/*
 * Asks the auth repository to register this phone as a device and copies the result into the
 * shared Compose state.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository

internal suspend fun registerCurrentPhone(
    repository: CloudAuthRepository,
    phoneRegistered: MutableState<Boolean?>,
    messageRes: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        repository.registerCurrentPhoneDevice()
    }.onSuccess {
        phoneRegistered.value = true
        messageRes.value = R.string.bpf_v1_6a_phone_ready
    }.onFailure { error ->
        phoneRegistered.value = false
        messageRes.value = accountErrorMessageRes(error)
    }
    // Cleared on both outcomes.
    busy.value = false
}
