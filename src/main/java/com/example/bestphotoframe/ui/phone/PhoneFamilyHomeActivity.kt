/*
 * Lists the frames this phone trusts and shows whether each one is currently reachable on the
 * local network. The activity creates one LanDiscoveryManager and one TrustedDeviceStore and
 * passes both into LocalFrameHub. The hub draws on two sources. The manager's state flow
 * recomposes the screen whenever discovery changes, while the trust store is re-read on a
 * two-second timer. A frame is matched to discovery by device id, and its gallery button works
 * only when that match exists.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.bestphotoframe.foundation.identity.DeviceType
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import kotlinx.coroutines.delay

/**
 * Family tab of the phone app: hosts [LocalFrameHub] under the primary bottom navigation.
 * "Add a frame" opens [PhoneFrameClaimActivity]; a frame opens its [PhoneFrameGalleryActivity].
 * LAN discovery of frames runs while the activity is started.
 */
class PhoneFamilyHomeActivity : ComponentActivity() {

    /**
     * Lazy creation means applicationContext is read only after the activity is attached, and the
     * manager receives the application context rather than the activity itself.
     */
    private val lanManager by lazy { LanDiscoveryManager(this.applicationContext) }

    private val trustStore by lazy { TrustedDeviceStore(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Scaffold(bottomBar = {
                    PhoneBottomNavigation(
                        selected = PhonePrimaryTab.FAMILY,
                        onSelected = { tab -> openPhonePrimaryTab(tab) },
                    )
                }) { innerPadding ->
                    Surface(modifier = Modifier.fillMaxSize().padding(innerPadding)) {
                        // Both callbacks start activities from this activity. The hub itself only
                        // reports which frame was chosen, and the gallery intent gets the trusted
                        // id and name plus a null final argument.
                        LocalFrameHub(
                            lanManager = lanManager,
                            trustStore = trustStore,
                            onAddAnotherFrame = {
                                startActivity(Intent(this, PhoneFrameClaimActivity::class.java))
                            },
                            onOpenFrameGallery = { deviceId, displayName ->
                                startActivity(
                                    PhoneFrameGalleryActivity.intent(this, deviceId, displayName, null)
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        lanManager.startDiscoveringFrames()
    }

    /**
     * Stopping discovery before super.onStop mirrors starting it after super.onStart, so discovery
     * runs only between these two callbacks.
     */
    override fun onStop() {
        lanManager.stop()
        super.onStop()
    }
}

@Composable
fun LocalFrameHub(
    lanManager: LanDiscoveryManager,
    trustStore: TrustedDeviceStore,
    onAddAnotherFrame: () -> Unit,
    onOpenFrameGallery: (String, String) -> Unit,
) {
    // collectAsState makes every change to the discovered frames recompose the hub, even between
    // trust store reloads.
    val lanState by lanManager.state.collectAsState()
    // Serves only as the key that decides when the trust store is read again.
    var generation by remember { mutableIntStateOf(0) }
    // Bumps the generation every two seconds so the trusted frame list is re-read.
    LaunchedEffect(Unit) {
        while (true) {
            // The first increment runs immediately, so the key goes from 0 to 1 at startup and the
            // store is read twice. After that it is read at about 2 s, 4 s and so on.
            generation++
            delay(2_000)
        }
    }
    // list() runs again only when generation changes. Recompositions caused by LAN updates reuse
    // the cached list, so a newly trusted frame appears within about two seconds.
    val frames = remember(generation) {
        // Entries of any other device type are left out of this screen.
        trustStore.list().filter { it.deviceType == DeviceType.FRAME }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("我的相框", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Text("无需注册或创建家庭。同一个 Pad 可以连接多部手机。")
        Button(onClick = onAddAnotherFrame, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsPhoneFamilyHomeActivityKt.scanNewFrameText)
        Text("已经连接的相框", style = MaterialTheme.typography.titleMedium)
        // The empty-state hint replaces the card list, while the heading and footer text are still
        // shown.
        if (frames.isEmpty()) {
            Text("还没有连接相框。请先在 Pad 打开连接二维码。")
        }
        frames.forEach { frame ->
            val discovered = lanState.discoveredFrames.firstOrNull { it.deviceId == frame.deviceId }
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(frame.displayName, fontWeight = FontWeight.Bold)
                    Text(if (discovered == null) "尚未发现局域网连接" else "局域网已发现")
                    Button(
                        onClick = { onOpenFrameGallery(frame.deviceId, frame.displayName) },
                        enabled = discovered != null,
                        modifier = Modifier.fillMaxWidth(),
                        content = ComposableSingletonsPhoneFamilyHomeActivityKt.manageFrameText,
                    )
                }
            }
        }
        Text("请让手机与 Pad 保持在同一 Wi-Fi。扫码使用两台设备确认的六位安全码。")
    }
}
