package com.example.bestphotoframe.ui.frame

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.frameclaim.ClaimQrCodec
import com.example.bestphotoframe.foundation.frameclaim.CloudFrameClaimTicket
import com.example.bestphotoframe.foundation.frameclaim.FrameClaimRepository
import com.example.bestphotoframe.foundation.frameclaim.FrameLifecycleRepository
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.coroutines.delay

/**
 * The cloud claim of this frame: a QR of its claim code, which a logged-in phone of a family
 * redeems; the frame then stores its lifecycle as BOUND to that family and calls onClaimed.
 */
@Composable
internal fun FrameCloudClaimCard(
    expectedFamilyId: String?,
    onClaimed: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val claimRepository = remember { FrameClaimRepository(context.applicationContext) }
    val lifecycleRepository = remember { FrameLifecycleRepository(context.applicationContext) }
    var ticket by remember { mutableStateOf<CloudFrameClaimTicket?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    // A new ticket replaces an expired one; its status is read every 2 seconds until claimed.
    LaunchedEffect(Unit) {
        while (true) {
            val created = runCatching { claimRepository.createClaim() }
                .onFailure { error = "无法连接云端，暂时不能加入家庭" }
                .getOrNull()
            if (created == null) {
                delay(2_000)
                continue
            }
            error = null
            ticket = created
            while (true) {
                delay(2_000)
                val status = runCatching { claimRepository.status(created) }.getOrNull() ?: continue
                if (status.status.equals("EXPIRED", ignoreCase = true)) break
                if (!status.status.equals("CLAIMED", ignoreCase = true)) continue
                runCatching { lifecycleRepository.acceptClaimedStatus(status, expectedFamilyId) }
                    .onSuccess { onClaimed() }
                    .onFailure { error = "加入家庭未完成：${it.message}" }
                return@LaunchedEffect
            }
        }
    }

    val qrText = ticket?.let { ClaimQrCodec.buildShortCode(it.shortCode, expectedFamilyId) }
    val bitmap = remember(qrText) {
        qrText?.let {
            runCatching { BarcodeEncoder().encodeBitmap(it, BarcodeFormat.QR_CODE, 460, 460).asImageBitmap() }.getOrNull()
        }
    }
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("加入家庭", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text("用已登录并选择家庭的手机扫描二维码，这台相框即加入该家庭，家人不在同一个 Wi-Fi 也能发送照片。")
        bitmap?.let { Image(bitmap = it, contentDescription = "家庭认领二维码", modifier = Modifier.size(260.dp)) }
        ticket?.let { Text("认领码：${it.shortCode}", style = MaterialTheme.typography.titleLarge) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
