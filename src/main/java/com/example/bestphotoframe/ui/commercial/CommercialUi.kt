/*
 * Compose screens for buying lifetime ad-free status for one device at a time. The phone card
 * discovers frames on the LAN and keeps those with a trusted device id. For each, it combines the
 * frame's own commercial status with a cloud status, and lets the user buy for one frame through
 * an order plus a completion call. The pad card and dialog do the same for the local device: they
 * create an order, show its payment QR code, and poll the order until it turns ad-free or leaves
 * PENDING. All state lives in remembered Compose state, except that the pad card re-reads the
 * entitlement store whenever CommercialEntitlementEvents.generation changes.
 */
package com.example.bestphotoframe.ui.commercial

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.bestphotoframe.R
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.cloud.CloudApiEndpoint
import com.example.bestphotoframe.foundation.commercial.CloudCommercialOrder
import com.example.bestphotoframe.foundation.commercial.CommercialApiClient
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementEvents
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementRepository
import com.example.bestphotoframe.foundation.commercial.CommercialEntitlementStore
import com.example.bestphotoframe.foundation.commercial.DeviceAdEntitlementState
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PhoneFamilyAdFreePurchaseCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each client is keyed on the application context, so recompositions reuse the same instances
    // instead of building new ones.
    val discoveryManager = remember(context.applicationContext) { LanDiscoveryManager(context.applicationContext) }
    val pairingManager = remember(context.applicationContext) { LanPairingManager(context.applicationContext) }
    val frameClient = remember(context.applicationContext) { PhoneFrameCatalogClient(context.applicationContext) }
    val cloudClient = remember(context.applicationContext) {
        CommercialApiClient(CloudApiEndpoint.forContext(context.applicationContext))
    }
    val discoveryState by discoveryManager.state.collectAsState()
    val frames = remember { mutableStateOf<List<PhoneCommercialFrame>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val pendingDeviceId = remember { mutableStateOf<String?>(null) }
    var mockSaleSuccessVisible by remember { mutableStateOf(false) }
    val messageRes = remember { mutableStateOf<Int?>(null) }
    // Incrementing this counter re-keys the status LaunchedEffect below, which reloads every
    // frame's status after a purchase even when the set of trusted ids has not changed.
    val refreshGeneration = remember { mutableIntStateOf(0) }

    // Discovery starts once when the card enters composition. The returned LanDiscoveryDisposable
    // is the object Compose disposes when the card leaves.
    DisposableEffect(Unit) {
        discoveryManager.startDiscoveringFrames()
        LanDiscoveryDisposable(discoveryManager)
    }

    // Recomputed on every recomposition from the latest discovery state. A frame needs a non-null
    // deviceId that pairingManager reports as trusted, so untrusted or id-less frames never reach
    // the status lookups or the buy button.
    val trustedFrameCandidates = discoveryState.discoveredFrames.filter { frame ->
        val id = frame.deviceId
        id != null && pairingManager.isTrusted(id)
    }
    val trustedDeviceIds = trustedFrameCandidates.mapNotNull { it.deviceId }

    // Keyed on the id list, which compares by content. A recomposition with the same ids leaves a
    // running lookup alone, while a new or missing id cancels it and starts over with the
    // candidates captured at that point.
    LaunchedEffect(trustedDeviceIds, refreshGeneration.intValue) {
        if (trustedFrameCandidates.isEmpty()) {
            frames.value = emptyList()
            loading.value = false
            return@LaunchedEffect
        }
        loading.value = true
        // Frames are queried one after another, and a failed local lookup drops the frame. For
        // example, with three trusted frames where one local lookup fails and one cloud call
        // throws, frames ends with a single entry.
        val statuses = trustedFrameCandidates.mapNotNull { frame ->
            val status = frameClient.commercialDeviceStatus(frame).getOrNull() ?: return@mapNotNull null
            // The ad-free flag comes from the cloud status; frames without one are skipped.
            val cloud = runCatching { withContext(Dispatchers.IO) { cloudDeviceStatus(cloudClient, status) } }.getOrNull()
            cloud?.let { PhoneCommercialFrame(frame, status, it.adFreeLifetime) }
        }
        frames.value = statuses
        loading.value = false
    }

    // Allows only one purchase in flight across all frames. pendingDeviceId acts as the lock,
    // disables every buy button, and picks which button shows a spinner. A frame without an id is
    // ignored.
    fun purchaseCell(entry: PhoneCommercialFrame) {
        val frameDeviceId = entry.frame.deviceId ?: return
        if (pendingDeviceId.value != null) return
        pendingDeviceId.value = frameDeviceId
        messageRes.value = null
        scope.launch {
            // Any exception in this block, including requireNotNull failing on a missing orderId
            // or mockCompleteToken, becomes false through getOrDefault. The block's result is then
            // reported as a purchase failure.
            val complete = runCatching {
                val order = withContext(Dispatchers.IO) { createPhoneAdFreeOrder(cloudClient, entry) }
                // If the cloud reports the frame as already ad-free, this counts as success
                // without any completion call.
                if (order.adFreeLifetime) return@runCatching true
                val orderId = requireNotNull(order.orderId)
                val mockCompleteToken = requireNotNull(order.mockCompleteToken)
                withContext(Dispatchers.IO) { mockCompleteAdFreeLifetime(cloudClient, orderId, mockCompleteToken) }
            }.getOrDefault(false)
            // On success, the frame is told to refresh its entitlement and the success dialog
            // opens. Bumping refreshGeneration then reloads the list, so the bought frame loses
            // its buy button.
            if (complete) {
                frameClient.refreshCommercialEntitlement(entry.frame)
                messageRes.value = R.string.bpf_v1_7a4_phone_purchase_success
                mockSaleSuccessVisible = true
                refreshGeneration.intValue += 1
            } else {
                messageRes.value = R.string.bpf_v1_7a4_purchase_failed
            }
            // Runs on both outcomes, which releases the lock and re-enables the buttons.
            pendingDeviceId.value = null
        }
    }

    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a_ad_free_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_phone_description), style = MaterialTheme.typography.bodyMedium)
            // The branches are checked in order: no trusted frame, then a lookup in progress, then
            // an empty result. An empty result here means every trusted frame was dropped by a
            // failed lookup.
            if (trustedFrameCandidates.isEmpty()) {
                Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_phone_no_frame), style = MaterialTheme.typography.bodySmall)
            } else if (loading.value) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_checking_device))
                }
            } else if (frames.value.isEmpty()) {
                Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_device_status_failed), style = MaterialTheme.typography.bodySmall)
            } else {
                frames.value.forEach { entry ->
                    val frameDeviceId = entry.frame.deviceId.orEmpty()
                    // The label falls back from the reported model, to the first eight characters
                    // of the device id, to a default name. For example, with no model and id
                    // "A1B2C3D4E5", the label is "A1B2C3D4".
                    val label = entry.remoteStatus.model
                        ?: frameDeviceId.take(8).ifBlank { androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_frame_default_name) }
                    Surface(shape = MaterialTheme.shapes.medium, tonalElevation = 1.dp) {
                        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(text = label, fontWeight = FontWeight.SemiBold)
                            Text(
                                text = androidx.compose.ui.res.stringResource(
                                    if (entry.adFreeLifetime) R.string.bpf_v1_7a4_device_ad_free_active else R.string.bpf_v1_7a4_device_has_ads
                                ),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            // The buy button appears only for frames that are not yet ad-free.
                            if (!entry.adFreeLifetime) {
                                Button(
                                    onClick = { purchaseCell(entry) },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = pendingDeviceId.value == null,
                                ) {
                                    // Only the button of the frame being purchased shows a
                                    // spinner. The other buttons stay disabled with their normal
                                    // text until the purchase ends.
                                    if (pendingDeviceId.value == frameDeviceId) {
                                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                                    } else {
                                        Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_phone_mock_purchase_action))
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_device_scope_note), style = MaterialTheme.typography.bodySmall)
            // The last result message stays visible until the next purchase starts, which clears
            // it.
            messageRes.value?.let { res -> Text(text = androidx.compose.ui.res.stringResource(res), style = MaterialTheme.typography.bodySmall) }
        }
    }

    if (mockSaleSuccessVisible) {
        MockPurchaseSuccessDialog(onDismiss = { mockSaleSuccessVisible = false })
    }
}

/**
 * Shows the local device's ad-free state from CommercialEntitlementStore and offers a QR purchase
 * when it is not ad-free. The compact flag only shrinks the padding and title style.
 */
@Composable
fun PadFamilyAdFreeCard(modifier: Modifier = Modifier, compact: Boolean = false) {
    val context = LocalContext.current
    val entitlementStore = remember(context.applicationContext) { CommercialEntitlementStore(context.applicationContext) }
    val entitlementRepository = remember(context.applicationContext) { CommercialEntitlementRepository(context.applicationContext) }
    val refreshGeneration by CommercialEntitlementEvents.generation.collectAsState()
    // The store is read again only when the global generation value changes. So the refresh below
    // shows up here only through a new generation value, not through loading turning false.
    val entitlementState = remember(refreshGeneration) {
        entitlementStore.state()
    }
    val loading = remember { mutableStateOf(false) }
    var purchaseDialogVisible by remember { mutableStateOf(false) }

    // One refresh per entry into composition. The loading flag disables the buy button until the
    // refresh returns.
    LaunchedEffect(Unit) {
        loading.value = true
        entitlementRepository.refreshLocalDeviceStatus()
        loading.value = false
    }

    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(if (compact) 12.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a_ad_free_title),
                style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = androidx.compose.ui.res.stringResource(
                    when (entitlementState) {
                        DeviceAdEntitlementState.AD_FREE -> R.string.bpf_v1_7a4_device_ad_free_active
                        DeviceAdEntitlementState.FREE_WITH_ADS -> R.string.bpf_v1_7a4_pad_purchase_description
                        DeviceAdEntitlementState.UNKNOWN -> R.string.bpf_v1_7a4_checking_device
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The spinner appears only while a refresh runs and the state is still UNKNOWN. A
            // known state keeps its text without a spinner during refresh.
            if (loading.value && entitlementState == DeviceAdEntitlementState.UNKNOWN) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            }
            // Both FREE_WITH_ADS and UNKNOWN show the button, so a purchase can start before the
            // state is known once loading ends.
            if (entitlementState != DeviceAdEntitlementState.AD_FREE) {
                Button(
                    onClick = { purchaseDialogVisible = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading.value,
                    content = { PurchaseQrButtonLabel() },
                )
            }
        }
    }

    if (purchaseDialogVisible) {
        PadFamilyAdFreePurchaseDialog(onDismiss = { purchaseDialogVisible = false })
    }
}

/**
 * Creates an order for the local device when the dialog opens, then polls it until it becomes
 * ad-free or fails. While waiting, it shows the order's payment content as a QR code.
 */
@Composable
fun PadFamilyAdFreePurchaseDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val entitlementRepository = remember(context.applicationContext) { CommercialEntitlementRepository(context.applicationContext) }
    val order = remember { mutableStateOf<CloudCommercialOrder?>(null) }
    // Starts as true so the first frame shows the creating spinner rather than the failure text.
    val creating = remember { mutableStateOf(true) }
    val adFreeActive = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }

    // Runs once per dialog opening, with three outcomes: creation failed, the device is already
    // ad-free, or a real order to display and poll.
    LaunchedEffect(Unit) {
        creating.value = true
        val created = entitlementRepository.createLocalDeviceOrder().getOrNull()
        if (created == null) {
            failed.value = true
        } else if (created.adFreeLifetime) {
            adFreeActive.value = true
        } else {
            order.value = created
        }
        creating.value = false
    }

    // Polling is keyed on orderId and statusToken, and does nothing until an order exists. It
    // checks every 1500 ms, and a failed status fetch just retries on the next tick. For example,
    // PENDING, PENDING and then ad-free ends the loop on the third check, about 4.5 s in. Any
    // other status that is not ad-free marks the order failed and stops. Closing the dialog
    // cancels the loop.
    LaunchedEffect(order.value?.orderId, order.value?.statusToken) {
        val current = order.value ?: return@LaunchedEffect
        while (!adFreeActive.value) {
            delay(1500)
            val status = entitlementRepository.orderStatus(current).getOrNull() ?: continue
            if (status.adFreeLifetime) {
                adFreeActive.value = true
            } else if (status.status != "PENDING") {
                failed.value = true
                break
            }
        }
    }

    // The QR is encoded at 560 by 560 pixels, only again when the payment content changes. No
    // content or an encoding error yields null, which falls through to the final failure text.
    val qrBitmap = remember(order.value?.paymentQrContent) {
        val content = order.value?.paymentQrContent
        content?.let { runCatching { BarcodeEncoder().encodeBitmap(it, BarcodeFormat.QR_CODE, 560, 560).asImageBitmap() }.getOrNull() }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Both labels close the dialog the same way. Only the text changes once the
                // purchase is active.
                Text(text = androidx.compose.ui.res.stringResource(if (adFreeActive.value) android.R.string.ok else R.string.bpf_v1_6l2_close))
            }
        },
        title = { AdFreeTitle() },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Priority order: success, then creating, then failure, then QR code. Because
                // failed is checked before the QR code, a non-PENDING poll result replaces the QR
                // code with the failure text even though the order is still kept.
                if (adFreeActive.value) {
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_pad_purchase_success),
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_device_scope_note),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                } else if (creating.value) {
                    CircularProgressIndicator()
                    Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_creating_order), textAlign = TextAlign.Center)
                } else if (failed.value) {
                    Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_purchase_failed), textAlign = TextAlign.Center)
                } else if (qrBitmap != null) {
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_pad_qr_body),
                        textAlign = TextAlign.Center,
                    )
                    Image(
                        bitmap = qrBitmap,
                        contentDescription = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_purchase_qr_content_description),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp),
                    )
                    Text(
                        text = androidx.compose.ui.res.stringResource(
                            if (order.value?.paymentProvider == "WECHAT_NATIVE") R.string.bpf_f19d_pad_qr_wechat_note
                            else R.string.bpf_v1_7a4_pad_qr_mock_note,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        textAlign = TextAlign.Center,
                    )
                } else {
                    Text(text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a4_purchase_failed), textAlign = TextAlign.Center)
                }
            }
        },
    )
}

/**
 * Full-screen dark interstitial that counts down from six seconds and then calls onFinished. The
 * close button and back press call onFinished at once, and the purchase button only calls
 * onPurchaseAdFree.
 */
@Composable
fun MockPangleInterstitialDialog(
    onFinished: () -> Unit,
    onPurchaseAdFree: () -> Unit,
) {
    // Decremented once per second from 6 to 0, so onFinished fires about six seconds after the
    // dialog appears. The same value feeds the close-button countdown text.
    var secondsRemaining by remember { mutableIntStateOf(6) }
    LaunchedEffect(Unit) {
        while (secondsRemaining > 0) {
            delay(1_000)
            secondsRemaining -= 1
        }
        onFinished()
    }

    // Back press dismisses, but a tap outside does not. Turning off the platform default width
    // lets the Surface below fill the whole window.
    Dialog(
        onDismissRequest = onFinished,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF111111)) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xFF111111))
                    .padding(24.dp),
            ) {
                TextButton(onClick = onFinished, modifier = Modifier.align(Alignment.TopEnd)) {
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a_ad_close_countdown, secondsRemaining),
                        color = Color.White,
                    )
                }
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a_mock_ad_label),
                        color = Color(0xFFBBBBBB),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a_mock_ad_title),
                        color = Color.White,
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    // The literal "uni-ad" is passed as the format argument of the body string.
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a_mock_ad_body, "uni-ad"),
                        color = Color(0xFFD8D8D8),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // This button does not close the dialog itself. Removing it is up to the
                    // caller's onPurchaseAdFree.
                    Button(onClick = onPurchaseAdFree, content = { AdFreeButtonLabel() })
                }
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        text = androidx.compose.ui.res.stringResource(R.string.bpf_v1_7a_mock_ad_footer),
                        color = Color(0xFF999999),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Confirmation shown after a phone-side purchase succeeds. Both the OK button and an outside
 * dismissal call onDismiss.
 */
@Composable
fun MockPurchaseSuccessDialog(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, content = { OkButtonLabel() })
        },
        title = { PurchaseSuccessTitle() },
        text = { PurchaseSuccessDeviceBody() },
    )
}
