package com.example.bestphotoframe.ui.phone

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import com.example.bestphotoframe.foundation.await
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.lan.LanDiscoveryContract
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.lan.LanDiscoveryStatus
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.example.bestphotoframe.foundation.resetFoundationProcessState
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeRegistry
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The frame's own stores in the same process: its preferences carry a prefix, so its device id and trust differ from the phone's. */
class FrameContext(base: Context) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("frame.$name", mode)
}

/**
 * The phone is the test's Application, as the activities use it, with the MediaStore stand-in and
 * media permission; the frame's runtime runs in FrameContext on 127.0.0.1.
 */
class FrameSide {
    val app: Application = RuntimeEnvironment.getApplication()
    val media: MediaStoreStandIn = MediaStoreStandIn.install(app)
    val context = FrameContext(app)
    val runtime: FrameRuntimeRegistry get() = FrameRuntimeRegistry.get(context)
    val deviceId: String get() = LocalDeviceIdentityRepository(context).getOrCreateDeviceId()
    private val nsd get() = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)

    init {
        // Work left from an earlier test can have reopened the database on that test's files.
        resetFoundationProcessState()
        AndroidKeyStoreProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    fun start(): FrameSide = apply {
        runtime.ensureRunning()
        await("frame runtime up") {
            runtime.pairingManager.isFrameServerHealthy() && runtime.transferManager.isFrameReceiverHealthy() &&
                runtime.lanManager.state.value.status == LanDiscoveryStatus.RUNNING
        }
    }

    /** Every NSD discovery the phone runs now finds the frame's advertisement, resolved to 127.0.0.1. */
    fun announce() {
        val key = NsdServiceInfo().apply {
            serviceName = runtime.lanManager.state.value.registeredServiceName
            serviceType = LanDiscoveryContract.SERVICE_TYPE
        }
        val advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        nsd.getDiscoveryListeners(LanDiscoveryContract.SERVICE_TYPE)?.forEach { it.onServiceFound(advertised) }
        val resolved = NsdServiceInfo().apply {
            serviceName = advertised.serviceName
            serviceType = advertised.serviceType
            port = advertised.port
            host = InetAddress.getByName("127.0.0.1")
            advertised.attributes.forEach { (name, value) -> setAttribute(name, String(value)) }
        }
        nsd.getResolveListeners(advertised)?.forEach { it.onServiceResolved(resolved) }
    }

    /** Pairs the phone with the frame through the real handshake, both confirming, and returns the frame as the phone found it. */
    fun pairPhone(): DiscoveredFrame {
        val phoneLan = LanDiscoveryManager(app)
        phoneLan.startDiscoveringFrames()
        announce()
        await("phone sees the frame") { phoneLan.state.value.discoveredFrames.isNotEmpty() }
        val found = phoneLan.state.value.discoveredFrames.single()
        phoneLan.stop()
        val phonePairing = LanPairingManager(app)
        phonePairing.connectToFrame(found)
        await("code shown") { phonePairing.state.value.status == PairingStatus.VERIFY_CODE }
        runtime.pairingManager.confirmCurrentPairing()
        phonePairing.confirmCurrentPairing()
        await("paired") { phonePairing.state.value.status == PairingStatus.PAIRED }
        phonePairing.stop()
        return found
    }

    /** A small real JPEG in the phone's MediaStore, one colour with a white dot. */
    fun addPhoto(name: String, dateAddedSeconds: Long, sizePx: Int = 64, color: Int = Color.rgb(200, 120, 40)): Uri {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx * 3 / 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        Canvas(bitmap).drawCircle(sizePx / 2f, sizePx * 3 / 8f, sizePx / 5f, Paint().apply { this.color = Color.WHITE })
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        return MediaStoreStandIn.addMedia(app, false, name, "image/jpeg", bytes, dateAddedSeconds)
    }

    fun addVideo(name: String, dateAddedSeconds: Long): Uri =
        MediaStoreStandIn.addMedia(app, true, name, "video/mp4", ByteArray(4096) { it.toByte() }, dateAddedSeconds)

    /** Sends phone photos of these colours to the frame, as the library's transfer does. */
    fun sendPhotos(frame: DiscoveredFrame, vararg colors: Int) = colors.forEachIndexed { index, color ->
        val uri = addPhoto("photo$index.jpg", 1_700_000_000L + index, color = color)
        runBlocking { MediaTransferManager(app).sendPhotoAwait(frame, uri) }.getOrThrow()
    }

    fun close() {
        runtime.stop()
        resetFoundationProcessState()
    }
}
