package com.example.bestphotoframe.ui.phone

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.pairing.PairingState
import com.example.bestphotoframe.foundation.pairing.PairingStatus

/**
 * Matching ignores case, so "saved_only" also maps to the hidden label. Any other value, including
 * an empty string, gets the visible label.
 */
@Composable
private fun statusLabel(status: String): String {
    val value = status.uppercase()
    return when (value) {
        "SAVED_ONLY" -> stringResource(com.example.bestphotoframe.R.string.bpf_c5e3_status_hidden)
        else -> stringResource(com.example.bestphotoframe.R.string.bpf_c5e3_status_visible)
    }
}

/**
 * Shows one pairing step per status. Each button only calls its callback; the caller must move the
 * state forward.
 */
@Composable
private fun GalleryPairingCard(
    state: PairingState,
    onConnect: () -> Unit,
    onConfirm: () -> Unit,
    onReject: () -> Unit
) {
    Card(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(
                stringResource(com.example.bestphotoframe.R.string.bpf_c5c_pair_required_title),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                stringResource(com.example.bestphotoframe.R.string.bpf_c5c_pair_required_body),
                style = MaterialTheme.typography.bodyMedium
            )
            // The branches cover every PairingStatus value, so a new status must be given a branch
            // here.
            when (state.status) {
                PairingStatus.CONNECTING -> {
                    CircularProgressIndicator()
                    Text(stringResource(com.example.bestphotoframe.R.string.bpf_pair_connecting))
                }
                PairingStatus.WAITING_FOR_PEER,
                PairingStatus.IDLE,
                PairingStatus.ERROR,
                PairingStatus.EXPIRED,
                PairingStatus.REJECTED -> {
                    // Only failed attempts show the error or retry hint
                    if (state.status == PairingStatus.ERROR ||
                        state.status == PairingStatus.EXPIRED ||
                        state.status == PairingStatus.REJECTED
                    ) {
                        // A null or blank error message falls back to the generic retry hint.
                        Text(
                            text = state.errorMessage?.takeIf { it.isNotBlank() }
                                ?: stringResource(com.example.bestphotoframe.R.string.bpf_c5c_pair_retry_hint),
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // IDLE and WAITING_FOR_PEER also get this retry button, with no hint text
                    // above it.
                    Button(onClick = onConnect, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(com.example.bestphotoframe.R.string.bpf_pair_retry))
                    }
                }
                PairingStatus.VERIFY_CODE,
                PairingStatus.LOCAL_CONFIRMED -> {
                    Text(stringResource(com.example.bestphotoframe.R.string.bpf_pair_verify_instruction))
                    // A missing code becomes an empty string before formatting, so the code row
                    // still renders.
                    Text(
                        text = formatGalleryPairingSas(state.sasCode.orEmpty()),
                        style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.Bold
                    )
                    // The localConfirmed flag, not the status, decides this. A LOCAL_CONFIRMED
                    // status with the flag false still shows the confirm and reject buttons.
                    if (state.localConfirmed) {
                        Text(stringResource(com.example.bestphotoframe.R.string.bpf_pair_wait_remote_confirm))
                    } else {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            Button(onClick = onConfirm, modifier = Modifier.weight(1f)) {
                                Text(stringResource(com.example.bestphotoframe.R.string.bpf_pair_confirm))
                            }
                            OutlinedButton(onClick = onReject, modifier = Modifier.weight(1f)) {
                                Text(stringResource(com.example.bestphotoframe.R.string.bpf_pair_reject))
                            }
                        }
                    }
                }
                // PAIRED offers no buttons, only a spinner with the success text.
                PairingStatus.PAIRED -> {
                    CircularProgressIndicator()
                    Text(stringResource(com.example.bestphotoframe.R.string.bpf_pair_success))
                }
            }
        }
    }
}
