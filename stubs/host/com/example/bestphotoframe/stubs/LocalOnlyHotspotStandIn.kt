// Stand-in for the system's local-only hotspot (WifiManager.startLocalOnlyHotspot), which
// Robolectric's WifiManager lacks: like the system it starts a hotspot with a generated network
// name and passphrase and hands them to the callback in a reservation. Tests and runs that open
// the hotspot screen add it with @Config(shadows = [LocalOnlyHotspotStandIn::class]).
package com.example.bestphotoframe.stubs

import android.net.wifi.SoftApConfiguration
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWifiManager

@Implements(WifiManager::class)
class LocalOnlyHotspotStandIn : ShadowWifiManager() {
    @RealObject
    private lateinit var wifi: WifiManager

    @Implementation
    protected fun startLocalOnlyHotspot(callback: WifiManager.LocalOnlyHotspotCallback, handler: Handler?) {
        val random = SecureRandom()
        val letters = "abcdefghijkmnpqrstuvwxyz23456789"
        val config = SoftApConfiguration.Builder()
            .setSsid("AndroidShare_" + (1000 + random.nextInt(9000)))
            .setPassphrase(String(CharArray(12) { letters[random.nextInt(letters.length)] }), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
            .build()
        val reservation = wifi.LocalOnlyHotspotReservation(config)
        (handler ?: Handler(Looper.getMainLooper())).post { callback.onStarted(reservation) }
    }
}
