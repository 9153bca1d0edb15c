/*
 * Runs the screen a frame shows when it is being connected to a family, with LAN pairing on the
 * left and the cloud claim card on the right, each given half the width. The activity keeps the
 * screen on, starts frame mode and hands the pairing manager from the shared frame runtime to
 * LocalFramePairingScreen. That screen polls the local IPv4 address, turns the address, the
 * listening port and the device id into a QR code, and then shows the pairing status that the
 * manager reports. Both panes close the activity through finish(), and finish() reports to the
 * caller whether the expected family is now authorised.
 */
package com.example.bestphotoframe.ui.frame

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.pairing.LocalPairingQrCodec
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeRegistry
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeService
import com.example.bestphotoframe.foundation.storage.FrameStorageRecoveryRepository
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.coroutines.delay

internal class FrameClaimActivity : ComponentActivity() {
    companion object {
        /**
         * The same key reads the family id from the launching intent and returns it in the result
         * intent.
         */
        const val EXTRA_EXPECTED_FAMILY_ID = "bpf_expected_family_id"
    }

    // The family the recovery screen waits for; null when opened from elsewhere.
    private val expectedFamilyId by lazy { intent.getStringExtra(EXTRA_EXPECTED_FAMILY_ID) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 維持螢幕常亮。
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The pairing manager given to the LAN pane comes from this runtime object.
        val frameRuntime = FrameRuntimeRegistry.get(applicationContext)
        FrameRuntimeService.startFrameMode(applicationContext)

        setContent {
            MaterialTheme {
                // The LAN pairing beside the cloud claim, which answers the recovery screen too.
                Row(modifier = Modifier.fillMaxSize()) {
                    Box(modifier = Modifier.weight(1f)) {
                        LocalFramePairingScreen(
                            manager = frameRuntime.pairingManager,
                            onBack = { finish() }
                        )
                    }
                    FrameCloudClaimCard(expectedFamilyId, onClaimed = { finish() }, modifier = Modifier.weight(1f))
                }
            }
        }
    }

    // Answers the recovery screen: OK once this frame is authorised for the expected family.
    override fun finish() {
        // With no expected family, no result is set, so the caller receives Android's default
        // RESULT_CANCELED.
        expectedFamilyId?.let { familyId ->
            val authorized = FrameStorageRecoveryRepository(applicationContext).isFamilyAuthorized(familyId)
            // Authorisation is read at the moment of closing, so a claim completed in either pane,
            // or the back button, leads to the same check.
            setResult(if (authorized) RESULT_OK else RESULT_CANCELED, Intent().putExtra(EXTRA_EXPECTED_FAMILY_ID, familyId))
        }
        super.finish()
    }
}

@Composable
fun LocalFramePairingScreen(
    manager: LanPairingManager,
    onBack: () -> Unit,
) {
    val pairingState by manager.state.collectAsState()
    // May start as null when no IPv4 address is found; the QR code is then withheld until a later
    // poll finds one.
    var host by remember { mutableStateOf(LocalPairingQrCodec.localIpv4()) }

    // Re-read the LAN address periodically in case the network changes.
    LaunchedEffect(Unit) {
        // The loop ends only when the composable leaves composition, because LaunchedEffect then
        // cancels its coroutine.
        while (true) {
            host = LocalPairingQrCodec.localIpv4()
            delay(2_000)
        }
    }

    // A null port or a port of 0 means the server is not listening yet, so no QR text is built.
    val port = pairingState.listeningPort?.takeIf { it > 0 }
    val qrText = if (host != null && port != null) {
        // host is a delegated state variable, so Kotlin cannot smart-cast it after the null check
        // and needs the non-null assertion.
        LocalPairingQrCodec.build(
            host!!,
            port,
            pairingState.localDeviceId,
        )
    } else {
        null
    }
    // Keyed on qrText, so the 460×460 bitmap is encoded again only when the host, port or device
    // id changes; an encoding failure yields null and the "starting LAN service" text is shown.
    val bitmap: ImageBitmap? = remember(qrText) {
        qrText?.let {
            runCatching {
                BarcodeEncoder().encodeBitmap(it, BarcodeFormat.QR_CODE, 460, 460).asImageBitmap()
            }.getOrNull()
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OutlinedButton(onClick = onBack, modifier = Modifier.align(Alignment.Start)) { Text("返回相框") }
        Text("连接这台相框", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text("打开手机里的智伴亲情相框 → 相框 → 扫码连接。无需登录。")
        if (bitmap != null) {
            Image(bitmap = bitmap, contentDescription = "局域网绑定二维码", modifier = Modifier.fillMaxWidth())
            Text("局域网地址：$host:$port")
        } else {
            Text("正在启动局域网服务。请让 Pad 和手机接入同一个 Wi-Fi。")
        }

        when (pairingState.status) {
            // Both states show the six-digit code that the user compares with the phone before
            // agreeing.
            PairingStatus.VERIFY_CODE, PairingStatus.LOCAL_CONFIRMED -> {
                Text("请和手机核对下方六位数字是否一致：", style = MaterialTheme.typography.titleMedium)
                Text(pairingState.sasCode ?: "", style = MaterialTheme.typography.headlineLarge)
                Text("仅在两台设备数字一致时允许连接")
                // The confirm button is shown only until this device confirms; after that the text
                // says it is waiting for the phone. The reject button stays available in both
                // states.
                if (!pairingState.localConfirmed) {
                    Button(onClick = manager::confirmCurrentPairing) { Text("数字一致，同意连接") }
                } else {
                    Text("本机已确认，等待手机确认…")
                }
                OutlinedButton(onClick = manager::rejectCurrentPairing) { Text("拒绝") }
            }
            PairingStatus.PAIRED -> {
                Text("连接成功！现在可以从手机传送照片了。", style = MaterialTheme.typography.titleMedium)
                Button(onClick = onBack) { Text("完成") }
            }
            PairingStatus.ERROR, PairingStatus.EXPIRED, PairingStatus.REJECTED -> {
                // Falls back to the enum name, such as "EXPIRED", when the manager gives no error
                // message.
                Text("本次连接未完成：${pairingState.errorMessage ?: pairingState.status.name}")
                Text("返回相框后重新打开二维码即可重试。")
            }
            else -> Text("等待手机扫码…")
        }
    }
}
