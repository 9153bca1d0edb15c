package com.example.bestphotoframe.ui.phone

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.lan.LanDiscoveryContract
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.lan.LanDiscoveryStatus
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.crypto.KeyGenerator
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The frame's own stores in the phone's process: prefixed preferences give it its own id and trust. */
class FrameSideContext(base: Context) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("frame.$name", mode)
}

/** The frame's pairing server, media receiver and NSD advertisement, as its runtime starts them. */
class FrameSide(val context: Context) {
    val lanManager = LanDiscoveryManager(context)
    val pairingManager = LanPairingManager(context)
    val transferManager = MediaTransferManager(context)

    fun stop() {
        lanManager.stop()
        transferManager.stopFrameReceiver()
        pairingManager.stop()
    }
}

/**
 * The phone app runs in the test's Application with the MediaStore stand-in and media permission;
 * a frame, when a test needs one, runs in FrameSideContext on 127.0.0.1.
 */
class LibraryTestSides {
    val app: Application = RuntimeEnvironment.getApplication()
    val media: MediaStoreStandIn = MediaStoreStandIn.install(app)
    private var frameSide: FrameSide? = null

    init {
        AndroidKeyStoreProvider.install()
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    /** A small real JPEG; newer dates sort first in the library. */
    fun addPhoto(name: String, dateAddedSeconds: Long, sizePx: Int = 64, color: Int = Color.rgb(200, 120, 40)) {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx * 3 / 4, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        Canvas(bitmap).drawCircle(sizePx / 2f, sizePx * 3 / 8f, sizePx / 5f, Paint().apply { this.color = Color.WHITE })
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        MediaStoreStandIn.addMedia(app, false, name, "image/jpeg", bytes, dateAddedSeconds)
    }

    fun addVideo(name: String, dateAddedSeconds: Long) {
        MediaStoreStandIn.addMedia(app, true, name, "video/mp4", ByteArray(4096) { it.toByte() }, dateAddedSeconds)
    }

    fun startFrame(): FrameSide {
        val frame = FrameSide(FrameSideContext(app)).also { frameSide = it }
        frame.lanManager.startAdvertisingFrame(
            frame.pairingManager.startFrameServer(),
            frame.transferManager.startFrameReceiver(),
            LanDiscoveryContract.FRAME_CATALOG_PORT,
        )
        await("frame runtime up") {
            frame.pairingManager.isFrameServerHealthy() && frame.transferManager.isFrameReceiverHealthy() &&
                frame.lanManager.state.value.status == LanDiscoveryStatus.RUNNING
        }
        return frame
    }

    /** Answers every phone discovery running now (the library's own too) with the frame on 127.0.0.1. */
    fun announceFrame(frame: FrameSide) {
        val nsd = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val key = NsdServiceInfo().apply {
            serviceName = frame.lanManager.state.value.registeredServiceName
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

    /** The phone pairs with the frame as in the pairing screen, both sides confirming the code. */
    fun pairPhoneWith(frame: FrameSide) {
        // Phone and frame share this process's one key store: the pairing key is made here first,
        // so the two sides' first uses don't race to create two different keys under its alias.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias("bpf_pairing_wrap_v1")) {
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").apply {
                init(
                    KeyGenParameterSpec.Builder("bpf_pairing_wrap_v1", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build(),
                )
            }.generateKey()
        }
        val phoneLan = LanDiscoveryManager(app)
        phoneLan.startDiscoveringFrames()
        announceFrame(frame)
        await("phone sees the frame") { phoneLan.state.value.discoveredFrames.isNotEmpty() }
        val phonePairing = LanPairingManager(app)
        phonePairing.connectToFrame(phoneLan.state.value.discoveredFrames.single())
        phoneLan.stop()
        await("codes shown") { phonePairing.state.value.status == PairingStatus.VERIFY_CODE && frame.pairingManager.state.value.status == PairingStatus.VERIFY_CODE }
        frame.pairingManager.confirmCurrentPairing()
        phonePairing.confirmCurrentPairing()
        await("paired") { phonePairing.state.value.status == PairingStatus.PAIRED && frame.pairingManager.state.value.status == PairingStatus.PAIRED }
    }

    fun close() {
        frameSide?.stop()
        BestPhotoFrameDatabase::class.java.getDeclaredField("instance").apply {
            isAccessible = true
            (get(null) as? BestPhotoFrameDatabase)?.close()
            set(null, null)
        }
    }
}

fun await(what: String, timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out: $what", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/** Saves what the activity's window shows (Robolectric NATIVE graphics draws it for real). */
fun saveScreen(activity: Activity, name: String) {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screens/$name.png").apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
