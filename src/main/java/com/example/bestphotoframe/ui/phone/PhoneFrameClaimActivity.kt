/*
 * Pairs the phone with a photo frame by scanning a QR code, either over the local network or
 * through a cloud claim. The activity owns one LanPairingManager, shows a screen driven by its
 * state flow, and stops it in onDestroy. A scan result is tried first as a local pairing address;
 * on a match a DiscoveredFrame is built from it and connectToFrame starts LAN pairing, whose
 * progress is rendered from state.status. Otherwise the same text is tried as a claim code and
 * redeemed into the active family in a coroutine, with the outcome shown in claimMessage. The
 * scanner opens by itself on entry when pairing is idle, and the scan and rescan buttons reopen
 * it.
 */
package com.example.bestphotoframe.ui.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.frameclaim.ClaimQrCodec
import com.example.bestphotoframe.foundation.frameclaim.PhoneFrameClaimRepository
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.pairing.LocalPairingQrCodec
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.launch

class PhoneFrameClaimActivity : ComponentActivity() {
    /**
     * One lazily created instance is shared by the screen and onDestroy, so stop reaches the same
     * manager the screen used.
     */
    private val pairingManager by lazy { LanPairingManager(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                LocalPhonePairingScreen(
                    pairingManager = pairingManager,
                    onDone = { finish() },
                )
            }
        }
    }

    override fun onDestroy() {
        // Stopped before super.onDestroy so pairing work held by the manager ends together with
        // the activity.
        pairingManager.stop()
        super.onDestroy()
    }
}

@Composable
private fun LocalPhonePairingScreen(
    pairingManager: LanPairingManager,
    onDone: () -> Unit
) {
    // Recomposes on every emission; status, sasCode, localConfirmed and errorMessage are all read
    // from this snapshot.
    val state by pairingManager.state.collectAsState()
    // Local scan error only, separate from the pairing error carried in state.errorMessage.
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var claimMessage by remember { mutableStateOf<String?>(null) }

    // result.contents is null when the scan is cancelled; both parsers are then skipped and no
    // error is set.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val address = result.contents?.let(LocalPairingQrCodec::parse)
        if (address == null) {
            // A frame's cloud claim code puts that frame into this phone's active family.
            val claim = result.contents?.let(ClaimQrCodec::parse)
            if (claim != null) {
                // The scope belongs to this composition, so leaving the screen cancels a
                // redemption still in progress.
                scope.launch {
                    claimMessage = runCatching {
                        val repository = PhoneFrameClaimRepository(context)
                        // The token is redeemed when present; the elvis falls through to the short
                        // code when claimToken is null, and also when the token call itself yields
                        // null.
                        claim.claimToken?.let { repository.redeemTokenToActiveFamily(it, "家庭相框") }
                            ?: repository.redeemShortCodeToActiveFamily(claim.shortCode.orEmpty(), "家庭相框")
                    }.fold({ "相框已加入家庭" }, { "相框加入家庭失败：${it.message}" })
                }
                return@rememberLauncherForActivityResult
            }
            // Only real but unrecognised content shows an error; a cancelled scan leaves the
            // screen unchanged.
            if (result.contents != null) errorMessage = "不是有效的相框连接二维码"
            return@rememberLauncherForActivityResult
        }
        // A valid pairing scan clears any earlier scan error.
        errorMessage = null
        // The frame is described from the QR fields rather than from network discovery, with
        // protocol version 1 and both seen timestamps set to the same current time.
        val frame = DiscoveredFrame(
            serviceName = "家庭相框",
            deviceId = address.deviceId,
            hostAddress = address.host,
            port = address.port,
            protocolVersion = 1,
            firstSeenAtEpochMillis = System.currentTimeMillis(),
            lastSeenAtEpochMillis = System.currentTimeMillis()
        )
        pairingManager.connectToFrame(frame)
    }

    fun startScan() {
        scanLauncher.launch(
            ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("扫描 Pad 上的连接二维码")
                .setBeepEnabled(false)
                .setOrientationLocked(false)
        )
    }

    // Open the scanner right away when no pairing is in progress.
    LaunchedEffect(Unit) {
        // Reads status once on entry; the Unit key means recompositions never reopen the scanner,
        // and a pairing already past IDLE suppresses it.
        if (state.status == PairingStatus.IDLE) startScan()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        OutlinedButton(onClick = onDone, modifier = Modifier.align(Alignment.Start), content = claimBackButtonContent)
        Text("扫码连接相框", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text("在 Pad 上选择“连接手机”，用手机扫描二维码。无需登录或创建家庭。")

        when (state.status) {
            // Both statuses share one view; localConfirmed decides between the confirm button and
            // the waiting text.
            PairingStatus.VERIFY_CODE, PairingStatus.LOCAL_CONFIRMED -> {
                Text("请核对 Pad 上是否显示相同的六位数字：")
                // Shows an empty line when no code has arrived yet.
                Text(state.sasCode ?: "", style = MaterialTheme.typography.headlineLarge)
                if (!state.localConfirmed) {
                    Button(onClick = pairingManager::confirmCurrentPairing, content = claimConfirmButtonContent)
                } else {
                    Text("本机已确认，等待 Pad 确认…")
                }
                OutlinedButton(onClick = pairingManager::rejectCurrentPairing, content = claimCancelButtonContent)
            }
            PairingStatus.PAIRED -> {
                Text("相框绑定成功！", style = MaterialTheme.typography.titleLarge)
                Button(onClick = onDone, modifier = Modifier.fillMaxWidth(), content = claimDoneButtonContent)
            }

            PairingStatus.CONNECTING -> Text("正在连接相框…")
            PairingStatus.ERROR, PairingStatus.REJECTED, PairingStatus.EXPIRED -> {
                // Falls back to the enum name, for example EXPIRED, when the manager gives no
                // message.
                Text("连接未完成：${state.errorMessage ?: state.status.name}")
                // Clears only the local scan error before rescanning; the pairing status is left
                // as it is.
                Button(onClick = { errorMessage = null; startScan() }, content = claimRescanButtonContent)
            }
            else -> {
                Button(onClick = { errorMessage = null; startScan() }, modifier = Modifier.fillMaxWidth(), content = claimScanButtonContent)
            }
        }

        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Shown regardless of pairing status, since claims run outside the pairing manager.
        claimMessage?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
        Text("两台设备必须在同一个 Wi-Fi（或能相互访问的局域网）。")
    }
}
