/*
 * Shows a frame's family connection status and lets a bound frame create a family invite.
 * FrameFamilyStatusScreen first renders the locally stored lifecycle state, then polls
 * lifecycleRepository.refresh() every 10 seconds inside a LaunchedEffect keyed on refreshTick. The
 * refresh button increments refreshTick, which cancels that loop and starts a new one. The
 * uppercased status picks one of four branches: BOUND, UNBOUND, REVOKED, or a fallback that also
 * covers the case where no state exists. In the BOUND branch an invite can be requested on a
 * coroutine; the result is stored in invite and drawn by FrameFamilyInviteCard as a QR code plus
 * the plain code. Every branch other than BOUND clears invite.
 */
package com.example.bestphotoframe.ui.frame

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.family.FamilyInviteQrCodec
import com.example.bestphotoframe.foundation.frameclaim.CloudFrameFamilyInvite
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleRepository
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FrameFamilyStatusActivity : ComponentActivity() {
    /**
     * Created on first use from the application context, so each activity instance has one
     * repository.
     */
    private val lifecycleRepository by lazy { FrameLifecycleRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // onConnect opens FrameClaimActivity without an expected family extra, so that
                    // activity sets no result and none is read here.
                    FrameFamilyStatusScreen(
                        lifecycleRepository = lifecycleRepository,
                        onBack = { finish() },
                        onConnect = {
                            startActivity(
                                Intent(
                                    this@FrameFamilyStatusActivity,
                                    FrameClaimActivity::class.java
                                )
                            )
                        }
                    )
                }
            }
        }
    }
}

/**
 * 已连接 Frame 的家庭状态摘要；周期性刷新云端生命周期状态。
 */
@Composable
fun FrameFamilyStatusScreen(
    lifecycleRepository: FrameLifecycleRepository,
    onBack: () -> Unit,
    onConnect: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Seeded from local storage so a known status appears at once, before the first network
    // refresh finishes.
    var lifecycleState by remember { mutableStateOf(lifecycleRepository.localState()) }
    // The spinner starts on only when there is a local identity that a refresh will run for.
    var checking by remember { mutableStateOf(lifecycleState != null) }
    var messageRes by remember { mutableStateOf<Int?>(null) }
    // Used only as the LaunchedEffect key; changing it restarts polling.
    var refreshTick by remember { mutableIntStateOf(0) }
    var invite by remember { mutableStateOf<CloudFrameFamilyInvite?>(null) }
    var inviteBusy by remember { mutableStateOf(false) }

    // 每 10 秒轮询一次；本地没有绑定身份时清空状态并等待。
    LaunchedEffect(refreshTick) {
        // Reset each time the effect restarts. The spinner therefore appears only on a pass that
        // is first and has no state yet, so pressing refresh while a state is shown adds no
        // spinner.
        var firstPass = true
        while (true) {
            val local = lifecycleRepository.localState()
            // With no local binding, every field is cleared and the loop waits without calling
            // refresh.
            if (local == null) {
                lifecycleState = null
                checking = false
                messageRes = null
                invite = null
                firstPass = false
                delay(10_000)
                continue
            }

            // 只有首轮且尚无状态时显示加载指示
            if (firstPass && lifecycleState == null) checking = true
            // runCatching turns any failure of refresh into the network-error message instead of
            // ending the polling loop.
            runCatching { lifecycleRepository.refresh() }
                .onSuccess {
                    // The state is assigned only when the new value is not equal to the current
                    // one.
                    if (it != lifecycleState) lifecycleState = it
                    messageRes = null
                    // A null result or null status makes the nullable equals return false, so the
                    // invite is cleared. For example, "bound" keeps the invite and "REVOKED" drops
                    // it.
                    if (!it?.status.equals("BOUND", ignoreCase = true)) invite = null
                }
                .onFailure { messageRes = R.string.bpf_frame_family_status_network_error }
            checking = false
            firstPass = false
            delay(10_000)
        }
    }

    // Uppercasing matches the case-insensitive BOUND check in the polling loop; a null state stays
    // null and falls to the else branch.
    val status = lifecycleState?.status?.uppercase()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        TextButton(onClick = onBack, content = ComposableSingletonsFrameFamilyStatusActivityKt.backToFrameText)
        Text(
            stringResource(R.string.bpf_frame_family_status_title),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )

        if (checking) CircularProgressIndicator()

        when (status) {
            "BOUND" -> {
                val familyName = lifecycleState?.familyName
                StatusCard(
                    titleRes = R.string.bpf_frame_family_status_bound,
                    body = if (familyName.isNullOrBlank()) {
                        stringResource(R.string.bpf_frame_family_status_bound_body)
                    } else {
                        stringResource(R.string.bpf_frame_family_status_bound_family, familyName)
                    }
                )
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(
                            stringResource(R.string.bpf_c4e_frame_invite_title),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(
                            stringResource(R.string.bpf_c4e_frame_invite_body),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        if (invite == null) {
                            // inviteBusy is checked in the handler and also disables the button,
                            // so a second tap cannot start a second request while one is running.
                            Button(
                                onClick = {
                                    if (inviteBusy) return@Button
                                    inviteBusy = true
                                    scope.launch {
                                        // scope comes from rememberCoroutineScope, so this request
                                        // is cancelled if the screen leaves composition.
                                        runCatching { lifecycleRepository.createFamilyInvite() }
                                            .onSuccess {
                                                invite = it
                                                messageRes = null
                                            }
                                            .onFailure {
                                                messageRes = R.string.bpf_c4e_frame_invite_error
                                            }
                                        // Cleared after both success and failure, which enables
                                        // the button again.
                                        inviteBusy = false
                                    }
                                },
                                enabled = !inviteBusy,
                                modifier = Modifier.fillMaxWidth(),
                                content = ComposableSingletonsFrameFamilyStatusActivityKt.inviteFamilyText
                            )
                            if (inviteBusy) CircularProgressIndicator()
                        } else {
                            // invite is a delegated state variable, so the null check above does
                            // not smart-cast it.
                            FrameFamilyInviteCard(invite = invite!!)
                            // Only discards the current invite; a new code is created only when
                            // the generate button is pressed again.
                            OutlinedButton(
                                onClick = { invite = null },
                                modifier = Modifier.fillMaxWidth(),
                                content = ComposableSingletonsFrameFamilyStatusActivityKt.regenerateInviteText
                            )
                        }
                    }
                }
                // Incrementing the key restarts the polling effect with an immediate refresh.
                OutlinedButton(
                    onClick = { refreshTick += 1 },
                    modifier = Modifier.fillMaxWidth(),
                    content = ComposableSingletonsFrameFamilyStatusActivityKt.refreshStatusText
                )
            }
            "UNBOUND" -> {
                // Clearing the invite here means a later return to BOUND shows the generate
                // button, not an old code.
                invite = null
                val familyName = lifecycleState?.familyName
                StatusCard(
                    titleRes = R.string.bpf_frame_family_status_unbound,
                    body = if (familyName.isNullOrBlank()) {
                        stringResource(R.string.bpf_frame_family_status_unbound_body)
                    } else {
                        stringResource(R.string.bpf_frame_family_status_unbound_family, familyName)
                    }
                )
                // The UNBOUND, REVOKED and fallback branches all lead to the same claim screen
                // through onConnect.
                Button(onClick = onConnect, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsFrameFamilyStatusActivityKt.unboundReconnectText)
            }
            "REVOKED" -> {
                invite = null
                StatusCard(
                    titleRes = R.string.bpf_frame_family_status_revoked,
                    body = stringResource(R.string.bpf_frame_family_status_revoked_body)
                )
                Button(onClick = onConnect, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsFrameFamilyStatusActivityKt.revokedReconnectText)
            }
            else -> {
                invite = null
                StatusCard(
                    titleRes = R.string.bpf_frame_family_status_none,
                    body = stringResource(R.string.bpf_frame_family_status_none_body)
                )
                Button(onClick = onConnect, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsFrameFamilyStatusActivityKt.connectFamilyText)
            }
        }

        // Shows the latest network or invite error under the status; a successful refresh or
        // invite clears it.
        messageRes?.let {
            Text(stringResource(it), style = MaterialTheme.typography.bodyMedium)
        }
        Text(
            stringResource(R.string.bpf_v1_6l2_family_safe_note),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun FrameFamilyInviteCard(invite: CloudFrameFamilyInvite) {
    // Keyed on the invite code, so the 560×560 bitmap is built once per code; an encoding failure
    // gives null.
    val qr = remember(invite.code) {
        runCatching {
            // 二维码只携带邀请码。
            BarcodeEncoder().encodeBitmap(
                FamilyInviteQrCodec.build(invite.code),
                BarcodeFormat.QR_CODE,
                560,
                560
            ).asImageBitmap()
        }.getOrNull()
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // When QR encoding failed, only the QR image is left out; the code text and the expiry
        // note are still shown.
        qr?.let {
            Image(
                bitmap = it,
                contentDescription = stringResource(R.string.bpf_c4e_frame_invite_qr),
                modifier = Modifier.fillMaxWidth()
            )
        }
        Text(
            invite.code,
            modifier = Modifier.fillMaxWidth(),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineLarge
        )
        Text(
            stringResource(R.string.bpf_c4e_frame_invite_expiry),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun StatusCard(titleRes: Int, body: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                stringResource(titleRes),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            Text(body, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
