package com.example.bestphotoframe.ui.phone

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore

/**
 * Family tab of the phone app: hosts [LocalFrameHub] under the primary bottom navigation.
 * "Add a frame" opens [PhoneFrameClaimActivity]; a frame opens its [PhoneFrameGalleryActivity].
 * LAN discovery of frames runs while the activity is started.
 */
class PhoneFamilyHomeActivity : ComponentActivity() {

    /**
     * Lazily built on first access, so the hub and the onStart/onStop pair share one instance; it
     * holds the application context rather than the activity.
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

    /**
     * Discovery restarts on every start, including returning from the claim or gallery screens,
     * because onStop always halts it.
     */
    override fun onStart() {
        super.onStart()
        lanManager.startDiscoveringFrames()
    }

    /**
     * Stopping before super.onStop keeps discovery paired with onStart, so it never runs while the
     * activity is stopped.
     */
    override fun onStop() {
        lanManager.stop()
        super.onStop()
    }
}
