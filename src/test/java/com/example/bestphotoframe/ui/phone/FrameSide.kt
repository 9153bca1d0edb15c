package com.example.bestphotoframe.ui.phone

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.example.bestphotoframe.foundation.await
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.lan.LanDiscoveryContract
import com.example.bestphotoframe.foundation.lan.LanDiscoveryManager
import com.example.bestphotoframe.foundation.lan.LanDiscoveryStatus
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import com.example.bestphotoframe.foundation.pairing.LanPairingManager
import com.example.bestphotoframe.foundation.pairing.PairingStatus
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeRegistry
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager
import com.example.bestphotoframe.stubs.AndroidKeyStoreProvider
import java.io.File
import java.net.InetAddress
import javax.crypto.KeyGenerator
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The frame's own stores in the same process: its preferences carry a prefix, so its device id and trust differ from the phone's. */
class FrameContext(base: Context) : ContextWrapper(base) {
    override fun getApplicationContext(): Context = this
    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        super.getSharedPreferences("frame.$name", mode)
}

/** The phone is the test's Application, as the activities use it; the frame's runtime runs in FrameContext. */
class FrameSide {
    val app: Application = RuntimeEnvironment.getApplication()
    val context = FrameContext(app)
    val runtime: FrameRuntimeRegistry get() = FrameRuntimeRegistry.get(context)
    val deviceId: String get() = LocalDeviceIdentityRepository(context).getOrCreateDeviceId()
    private val nsd get() = shadowOf(app.getSystemService(Context.NSD_SERVICE) as NsdManager)

    init {
        AndroidKeyStoreProvider.install()
        // Both sides share this process's one key store: the trust wrap key is made up front, so
        // their first saves don't race to make it.
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, AndroidKeyStoreProvider.NAME).apply {
            init(KeyGenParameterSpec.Builder("bpf_pairing_wrap_v1", KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).build())
        }.generateKey()
    }

    fun start(): FrameSide = apply {
        runtime.ensureRunning()
        await("frame runtime up") {
            runtime.pairingManager.isFrameServerHealthy() && runtime.lanManager.state.value.status == LanDiscoveryStatus.RUNNING
        }
    }

    /** Every NSD discovery the phone runs finds the frame's advertisement, resolved to 127.0.0.1. */
    fun announce() {
        val key = NsdServiceInfo().apply {
            serviceName = runtime.lanManager.state.value.registeredServiceName
            serviceType = LanDiscoveryContract.SERVICE_TYPE
        }
        val advertised = nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
        nsd.getDiscoveryListeners(LanDiscoveryContract.SERVICE_TYPE)!!.forEach { it.onServiceFound(advertised) }
        val resolved = NsdServiceInfo().apply {
            serviceName = advertised.serviceName
            serviceType = advertised.serviceType
            port = advertised.port
            host = InetAddress.getByName("127.0.0.1")
            advertised.attributes.forEach { (name, value) -> setAttribute(name, String(value)) }
        }
        nsd.getResolveListeners(advertised)!!.forEach { it.onServiceResolved(resolved) }
    }

    /** Pairs the phone with the frame through the real handshake and returns the frame as the phone found it. */
    fun pairPhone(): DiscoveredFrame {
        val phoneLan = LanDiscoveryManager(app)
        phoneLan.startDiscoveringFrames()
        announce()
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

    /** Sends real JPEGs from the phone, each one plain colour. */
    fun sendPhotos(frame: DiscoveredFrame, vararg colors: Int) = colors.forEachIndexed { index, color ->
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        val file = File(app.cacheDir, "photo$index.jpg")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        runBlocking { MediaTransferManager(app).sendPhotoAwait(frame, Uri.fromFile(file)) }.getOrThrow()
    }

    fun close() {
        runtime.stop()
        BestPhotoFrameDatabase::class.java.getDeclaredField("instance").apply {
            isAccessible = true
            (get(null) as? BestPhotoFrameDatabase)?.close()
            set(null, null)
        }
    }
}

/** Saves the activity's window, with any dialog windows drawn over it, as target/screens/NAME.png. */
fun ComposeTestRule.saveScreen(activity: android.app.Activity, name: String) {
    waitForIdle()
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    @Suppress("UNCHECKED_CAST")
    val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<android.view.View>
    runOnUiThread {
        val canvas = Canvas(bitmap).apply { drawColor(Color.WHITE) }
        root.draw(canvas)
        views.filter { it !== root && it.isShown }.forEach { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.drawColor(Color.argb(80, 0, 0, 0))
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
    }
    File("target/screens/$name.png").apply { parentFile?.mkdirs() }.outputStream().use {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
    }
}
