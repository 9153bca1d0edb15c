/*
 * Logs out through the auth repository and clears the family selection. On success it resets the
 * session and phone-registration state to null.
 */
package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.auth.CloudAuthRepository
import com.example.bestphotoframe.foundation.auth.StoredAuthSession
import com.example.bestphotoframe.foundation.family.CloudFamilyRepository

internal suspend fun signOutPhoneAccount(
    repository: CloudAuthRepository,
    familyRepository: CloudFamilyRepository,
    session: MutableState<StoredAuthSession?>,
    phoneRegistered: MutableState<Boolean?>,
    messageRes: MutableState<Int?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Both calls share one runCatching block. If logout throws, clearSelection is skipped and
        // the session state stays as it was.
        repository.logout()
        familyRepository.clearSelection()
    }.onSuccess {
        session.value = null
        phoneRegistered.value = null
        messageRes.value = R.string.bpf_account_signed_out_message
    }.onFailure { error ->
        messageRes.value = accountErrorMessageRes(error)
    }
    // Reset whichever path ran.
    busy.value = false
}
