package com.example.bestphotoframe.foundation

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.lan.LanDiscoveryContract
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.lan.LanDiscoveryStatus
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeRegistry
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeService
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.LocalCloudServer
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import com.example.bestphotoframe.ui.frame.FrameClaimActivity
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** The phone's own stores in the same process: its preferences carry a prefix, so its device id and trust differ from the frame's. */
class PhoneContext(base: Context) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("phone.$name", mode)
}

/** The frame runs in the test's Application, started as the app starts it; the phone runs in PhoneContext. */
class LanSides {
    val app: Application = RuntimeEnvironment.getApplication()
    val phone = PhoneContext(app)
    val frame: FrameRuntimeRegistry get() = FrameRuntimeRegistry.get(app)
    val frameDeviceId: String get() = LocalDeviceIdentityRepository(app).getOrCreateDeviceId()
    val phoneDeviceId: String get() = LocalDeviceIdentityRepository(phone).getOrCreateDeviceId()
    private var screen: ActivityController<FrameClaimActivity>? = null
    private var service: ServiceController<FrameRuntimeService>? = null
    // The pairing screen's cloud claim card talks to this stand-in on 127.0.0.1.
    private val cloud = LocalCloudServer.install()

    init {
        AndroidKeyStoreProvider.install()
        MediaStoreStandIn.install(app)
    }

    /** A photo taken on the phone, in the phone's MediaStore. */
    fun phonePhoto(name: String, bytes: ByteArray): Uri =
        MediaStoreStandIn.addMedia(app, false, name, "image/jpeg", bytes, System.currentTimeMillis() / 1000)

    /** The frame's pairing screen starts frame mode; the service it asked for then runs. */
    fun startFrame(): FrameRuntimeRegistry {
        screen = Robolectric.buildActivity(FrameClaimActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedService
        assertEquals(FrameRuntimeService::class.java.name, intent.component?.className)
        service = Robolectric.buildService(FrameRuntimeService::class.java, intent).create().startCommand(0, 1)
        await("frame runtime up") {
            frame.pairingManager.isFrameServerHealthy() && frame.transferManager.isFrameReceiverHealthy() &&
                frame.lanManager.state.value.status == LanDiscoveryStatus.RUNNING
        }
        return frame
    }

    /** The phone discovers the frame's NSD advertisement; the resolved host is 127.0.0.1. */
    fun discoverFrame(): DiscoveredFrame {
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val phoneLan = LanDiscoveryManager(phone)
        phoneLan.startDiscoveringFrames()
        val key = NsdServiceInfo().apply {
            serviceName = frame.lanManager.state.value.registeredServiceName
            serviceType = LanDiscoveryContract.SERVICE_TYPE
        }
        val advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        nsd.getDiscoveryListeners(LanDiscoveryContract.SERVICE_TYPE)!!.single().onServiceFound(advertised)
        val resolved = NsdServiceInfo().apply {
            serviceName = advertised.serviceName
            serviceType = advertised.serviceType
            port = advertised.port
            host = InetAddress.getByName("127.0.0.1")
            advertised.attributes.forEach { (name, value) -> setAttribute(name, String(value)) }
        }
        nsd.getResolveListeners(advertised)!!.single().onServiceResolved(resolved)
        return phoneLan.state.value.discoveredFrames.single().also { phoneLan.stop() }
    }

    /** Pairs through the real handshake, both sides confirming the code they show. */
    fun pair(discovered: DiscoveredFrame): LanPairingManager {
        val phonePairing = LanPairingManager(phone)
        phonePairing.connectToFrame(discovered)
        await(PairingStatus.VERIFY_CODE, phonePairing)
        frame.pairingManager.confirmCurrentPairing()
        phonePairing.confirmCurrentPairing()
        await(PairingStatus.PAIRED, phonePairing)
        return phonePairing
    }

    fun await(status: PairingStatus, phonePairing: LanPairingManager) = await("both sides $status") {
        phonePairing.state.value.status == status && frame.pairingManager.state.value.status == status
    }

    /** Closes the screen, stops the service (and with it the servers) and drops the Room singleton bound to this test's Application. */
    fun close() {
        screen?.destroy()
        service?.destroy()
        cloud.close()
        BestPhotoFrameDatabase::class.java.getDeclaredField("instance").apply {
            isAccessible = true
            (get(null) as? BestPhotoFrameDatabase)?.close()
            set(null, null)
        }
    }
}

fun await(what: String, timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out: $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}
