/*
 * Starts and stops an Android local-only Wi-Fi hotspot and publishes its status, SSID and
 * passphrase through a StateFlow. start() sets STARTING and hands WifiManager a callback that runs
 * on the main looper; that callback later moves the state to ACTIVE, IDLE or FAILED. The held
 * reservation and the state are shared by start(), stop() and the callbacks, and all of them lock
 * on this object's monitor. stop() closes whatever reservation is held and resets to idle, and a
 * hotspot that starts after stop() is closed as soon as it arrives.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.net.wifi.WifiManager
import android.net.wifi.WifiManager.LocalOnlyHotspotCallback
import android.net.wifi.WifiManager.LocalOnlyHotspotReservation
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PhoneDirectHotspotManager {
    /**
     * Local negative codes stored in failureReason when there is no reason value from onFailed to
     * report.
     */
    private const val FAILURE_PERMISSION = -1001
    private const val FAILURE_WIFI_SERVICE = -1003
    private const val FAILURE_RUNTIME = -1002

    private val mutableState = MutableStateFlow(PhoneDirectHotspotState())
    /**
     * Held only while ACTIVE; closing it shuts the hotspot down.
     */
    private var reservation: LocalOnlyHotspotReservation? = null
    val state: StateFlow<PhoneDirectHotspotState> = mutableState.asStateFlow()

    @Synchronized
    fun start(context: Context) {
        // A repeated start while starting or active does nothing; IDLE, FAILED and UNSUPPORTED
        // allow a new attempt.
        if (mutableState.value.status in setOf(PhoneDirectHotspotStatus.ACTIVE, PhoneDirectHotspotStatus.STARTING)) return
        // Below API 33 (TIRAMISU) no hotspot is requested and the state becomes UNSUPPORTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            mutableState.value = PhoneDirectHotspotState(status = PhoneDirectHotspotStatus.UNSUPPORTED)
            return
        }
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        if (wifiManager == null) {
            mutableState.value = PhoneDirectHotspotState(
                status = PhoneDirectHotspotStatus.FAILED,
                failureReason = FAILURE_WIFI_SERVICE,
            )
            return
        }
        // STARTING is set before the request, so the guard above and the status check in onStarted
        // both see it.
        mutableState.value = PhoneDirectHotspotState(status = PhoneDirectHotspotStatus.STARTING)
        // SecurityException is a subclass of RuntimeException, so it must be caught first to get
        // FAILURE_PERMISSION; if the order were swapped, it would be reported as FAILURE_RUNTIME.
        try {
            wifiManager.startLocalOnlyHotspot(object : LocalOnlyHotspotCallback() {
                override fun onStarted(nextReservation: LocalOnlyHotspotReservation) {
                    synchronized(this@PhoneDirectHotspotManager) {
                        // A stop() while starting already set the state back; the late hotspot is closed.
                        if (mutableState.value.status != PhoneDirectHotspotStatus.STARTING) {
                            nextReservation.close()
                            return
                        }
                        // Closes any earlier reservation before replacing it, so only one hotspot
                        // stays open.
                        reservation?.close()
                        reservation = nextReservation
                        val credentials = readCredentials(nextReservation)
                        mutableState.value = PhoneDirectHotspotState(
                            status = PhoneDirectHotspotStatus.ACTIVE,
                            ssid = credentials.first,
                            passphrase = credentials.second,
                        )
                    }
                }

                // The platform has already stopped the hotspot, so the reservation is dropped
                // without calling close().
                override fun onStopped() {
                    synchronized(this@PhoneDirectHotspotManager) {
                        reservation = null
                        mutableState.value = PhoneDirectHotspotState()
                    }
                }

                override fun onFailed(reason: Int) {
                    synchronized(this@PhoneDirectHotspotManager) {
                        reservation = null
                        mutableState.value = PhoneDirectHotspotState(
                            status = PhoneDirectHotspotStatus.FAILED,
                            failureReason = reason,
                        )
                    }
                }
            }, Handler(Looper.getMainLooper()))
        } catch (_: SecurityException) {
            mutableState.value = PhoneDirectHotspotState(
                status = PhoneDirectHotspotStatus.FAILED,
                failureReason = FAILURE_PERMISSION,
            )
        } catch (_: RuntimeException) {
            mutableState.value = PhoneDirectHotspotState(
                status = PhoneDirectHotspotStatus.FAILED,
                failureReason = FAILURE_RUNTIME,
            )
        }
    }

    @Synchronized
    fun stop() {
        // The field is cleared before close(), and runCatching keeps an exception from close()
        // from skipping the reset below. Resetting to IDLE during STARTING is what makes a late
        // onStarted close its reservation.
        val current = reservation
        reservation = null
        runCatching { current?.close() }
        mutableState.value = PhoneDirectHotspotState()
    }

    /**
     * Strips leading and trailing double quotes from both values, for example "\"Frame\"" becomes
     * Frame; a null value stays null.
     */
    private fun readCredentials(current: LocalOnlyHotspotReservation): Pair<String?, String?> {
        val configuration = current.softApConfiguration
        @Suppress("DEPRECATION")
        return configuration.ssid?.trim(*charArrayOf('"')) to configuration.passphrase?.trim(*charArrayOf('"'))
    }
}
