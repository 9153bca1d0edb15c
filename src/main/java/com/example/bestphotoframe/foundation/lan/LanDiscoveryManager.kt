/*
 * Runs DNS-SD through Android's NsdManager in one of two exclusive modes: advertising this device
 * as a frame, or discovering other frames and resolving them. The public start and stop calls
 * record the desired mode under one lock, tear down the previous listener and start an attempt.
 * Each NSD listener captures the lifecycle generation and its own identity, so callbacks from
 * superseded attempts are dropped. Failures put the state into ERROR and schedule a delayed retry
 * on a background scope, which restarts only if the generation and desired mode are unchanged.
 * Found services are resolved one at a time, filtered by their TXT id and role, and published as a
 * sorted list in the state flow.
 */
package com.example.bestphotoframe.foundation.lan

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Every mutable field is read and written under lock, because NSD callbacks and the retry
 * coroutine can run on threads other than the caller's; methods ending in Locked expect the caller
 * to hold it.
 */
class LanDiscoveryManager(context: Context) {
    private val appContext = context.applicationContext
    private val nsdManager = appContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    private val identityRepository = LocalDeviceIdentityRepository(appContext)
    /**
     * Read once at construction and used for the advertised instance name, for the TXT "id"
     * attribute and, during discovery, to skip this device's own advertisement.
     */
    private val deviceId = identityRepository.getOrCreateDeviceId()
    private val lock = Any()
    /**
     * Found services waiting for resolution, in arrival order; only one resolveService call is
     * outstanding at a time, so later finds wait here.
     */
    private val pendingResolveQueue = ArrayDeque<NsdServiceInfo>()
    /**
     * Names that are queued or being resolved; together with discoveredFrames this keeps a service
     * that is reported several times from being resolved more than once.
     */
    private val queuedServiceNames = linkedSetOf<String>()
    /**
     * SupervisorJob keeps one failed retry coroutine from cancelling the scope; retries run on
     * Dispatchers.Default and therefore take lock before touching state.
     */
    private val recoveryScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    private val _state = MutableStateFlow(LanDiscoveryState(localDeviceId = deviceId))
    val state: StateFlow<LanDiscoveryState> = _state.asStateFlow()

    /**
     * What the caller asked for, which can differ from what is running while a retry is pending;
     * callbacks and retries compare against it before acting.
     */
    private var desiredMode: LanDiscoveryMode = LanDiscoveryMode.IDLE
    private var desiredAdvertisement: FrameAdvertisementConfig? = null

    // Bumped on every stop so that callbacks from earlier attempts are ignored.
    private var lifecycleGeneration = 0L
    /**
     * Index passed to the recovery policy for the next delay; reset to 0 on success, on a fresh
     * start and on stop.
     */
    private var retryAttempt = 0
    private var retryJob: Job? = null
    /**
     * Non-null from the moment an attempt starts until it fails or is stopped; callbacks compare
     * their own listener against it with === to decide whether they still belong to the current
     * attempt.
     */
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * True only between onServiceRegistered and a later failure, unregistration or stop.
     */
    private var registrationActive = false
    private var discoveryActive = false
    /**
     * True while a resolveService call is outstanding; enqueueResolve only starts the chain when
     * this is false.
     */
    private var resolveInProgress = false

    fun startAdvertisingFrame(
        servicePort: Int = 42177,
        mediaPort: Int = 42178,
        catalogPort: Int = 42179
    ) {
        val config = FrameAdvertisementConfig(servicePort, mediaPort, catalogPort)
        synchronized(lock) {
            // A repeat call with an equal config does not restart a live registration; it only
            // revives the mode when nothing is pending. A call with, say, a different mediaPort
            // goes through a full stop and a new registration.
            if (desiredMode == LanDiscoveryMode.ADVERTISE_FRAME && desiredAdvertisement == config) {
                ensureDesiredModeProgressLocked()
                return
            }
            // stopLocked bumps the generation and clears the listeners, so late callbacks from the
            // old advertisement or discovery fail their currency checks.
            stopLocked()
            desiredMode = LanDiscoveryMode.ADVERTISE_FRAME
            desiredAdvertisement = config
            retryAttempt = 0
            _state.value = LanDiscoveryState(
                mode = LanDiscoveryMode.ADVERTISE_FRAME,
                status = LanDiscoveryStatus.STARTING,
                localDeviceId = deviceId
            )
            startAdvertisingAttemptLocked()
        }
    }

    fun startDiscoveringFrames() {
        synchronized(lock) {
            // A repeat call keeps the current discovery and its already found frames rather than
            // restarting.
            if (desiredMode == LanDiscoveryMode.DISCOVER_FRAMES) {
                ensureDesiredModeProgressLocked()
                return
            }
            stopLocked()
            desiredMode = LanDiscoveryMode.DISCOVER_FRAMES
            desiredAdvertisement = null
            retryAttempt = 0
            _state.value = LanDiscoveryState(
                mode = LanDiscoveryMode.DISCOVER_FRAMES,
                status = LanDiscoveryStatus.STARTING,
                localDeviceId = deviceId
            )
            startDiscoveryAttemptLocked()
        }
    }

    /**
     * Also usable when already idle: it still bumps the generation and publishes STOPPED.
     */
    fun stop() {
        synchronized(lock) {
            stopLocked()
        }
    }

    /**
     * Restarts the desired mode only when no attempt is in flight and no retry is pending;
     * otherwise the existing work is left to finish.
     */
    private fun ensureDesiredModeProgressLocked() {
        when (desiredMode) {
            LanDiscoveryMode.ADVERTISE_FRAME -> {
                when {
                    // A non-null listener means a registration was requested but not yet
                    // confirmed, so starting another would register twice.
                    registrationActive || registrationListener != null -> return
                    retryJob?.isActive == true -> return
                    else -> {
                        // A revived attempt starts from the first retry delay if it fails again.
                        retryAttempt = 0
                        startAdvertisingAttemptLocked()
                    }
                }
            }

            LanDiscoveryMode.DISCOVER_FRAMES -> {
                when {
                    discoveryActive || discoveryListener != null -> return
                    retryJob?.isActive == true -> return
                    else -> {
                        retryAttempt = 0
                        startDiscoveryAttemptLocked()
                    }
                }
            }

            LanDiscoveryMode.IDLE -> return
        }
    }

    /**
     * Reached from the start call, from ensureDesiredModeProgressLocked and from a retry; it
     * returns early if advertising is no longer wanted or no config is set.
     */
    private fun startAdvertisingAttemptLocked() {
        if (desiredMode != LanDiscoveryMode.ADVERTISE_FRAME) {
            return
        }
        val config = desiredAdvertisement ?: return
        // Cancels a pending retry so it cannot launch a second registration on top of this one.
        retryJob?.cancel()
        retryJob = null
        val generation = lifecycleGeneration

        // lateinit lets the anonymous listener refer to itself in its own currency checks.
        lateinit var listener: NsdManager.RegistrationListener
        listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                synchronized(lock) {
                    // A registration that completes after a stop or a newer attempt is
                    // unregistered at once, so the outdated advertisement does not stay published.
                    if (!isCurrentRegistrationLocked(listener, generation)) {
                        safeUnregister(listener)
                        return
                    }
                    registrationActive = true
                    // Success cancels any pending retry and resets the counter, so the next
                    // failure waits the first delay again.
                    markRecoverySuccessLocked()
                    _state.value = _state.value.copy(
                        mode = LanDiscoveryMode.ADVERTISE_FRAME,
                        status = LanDiscoveryStatus.RUNNING,
                        registeredServiceName = serviceInfo.serviceName,
                        lastErrorCode = null,
                        lastErrorMessage = null
                    )
                }
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                synchronized(lock) {
                    if (!isCurrentRegistrationLocked(listener, generation)) {
                        return
                    }
                    registrationActive = false
                    registrationListener = null
                    setError(errorCode = errorCode, message = "nsd_registration_failed")
                    scheduleRecoveryLocked(
                        failedMode = LanDiscoveryMode.ADVERTISE_FRAME,
                        generation = generation
                    )
                }
            }

            // Passes the guard only for an unregistration that stopLocked did not start, because
            // stopLocked clears the listener and bumps the generation first; it is treated as a
            // loss and retried.
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                synchronized(lock) {
                    if (!isCurrentRegistrationLocked(listener, generation)) {
                        return
                    }
                    registrationActive = false
                    registrationListener = null
                    if (desiredMode == LanDiscoveryMode.ADVERTISE_FRAME) {
                        setError(
                            errorCode = null,
                            message = "nsd_service_unregistered"
                        )
                        scheduleRecoveryLocked(
                            failedMode = LanDiscoveryMode.ADVERTISE_FRAME,
                            generation = generation
                        )
                    }
                }
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                synchronized(lock) {
                    if (!isCurrentRegistrationLocked(listener, generation)) {
                        return
                    }
                    registrationActive = false
                    registrationListener = null
                    if (desiredMode == LanDiscoveryMode.ADVERTISE_FRAME) {
                        setError(
                            errorCode = errorCode,
                            message = "nsd_unregistration_failed"
                        )
                        scheduleRecoveryLocked(
                            failedMode = LanDiscoveryMode.ADVERTISE_FRAME,
                            generation = generation
                        )
                    }
                }
            }
        }
        // Stored before registerService so that callbacks arriving right after the call already
        // pass the identity check.
        registrationListener = listener
        registrationActive = false
        _state.value = _state.value.copy(
            mode = LanDiscoveryMode.ADVERTISE_FRAME,
            status = LanDiscoveryStatus.STARTING,
            registeredServiceName = null
        )

        val info = buildFrameServiceInfo(config)
        try {
            nsdManager.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: RuntimeException) {
            // A synchronous exception from registerService is handled like a failure callback:
            // error state plus a scheduled retry.
            if (isCurrentRegistrationLocked(listener, generation)) {
                registrationListener = null
                registrationActive = false
                setError(errorCode = null, message = e.javaClass.simpleName)
                scheduleRecoveryLocked(
                    failedMode = LanDiscoveryMode.ADVERTISE_FRAME,
                    generation = generation
                )
            }
        }
    }

    /**
     * The TXT attributes are what the discovery side reads back: "id" is compared with its own id,
     * "role" must be "frame", and "mp", "cp" and "pv" are parsed as integers.
     */
    private fun buildFrameServiceInfo(config: FrameAdvertisementConfig): NsdServiceInfo {
        return NsdServiceInfo().apply {
            serviceName = LanDiscoveryContract.serviceInstanceName(deviceId)
            serviceType = "_bestphotoframe._tcp."
            port = config.servicePort
            setAttribute("pv", "1")
            setAttribute("id", deviceId)
            setAttribute("role", "frame")
            setAttribute("app", appContext.packageName)
            setAttribute("mp", config.mediaPort.toString())
            setAttribute("cp", config.catalogPort.toString())
        }
    }

    /**
     * Each attempt empties the resolve queue and the published frame list, so frames are rebuilt
     * from fresh finds.
     */
    private fun startDiscoveryAttemptLocked() {
        if (desiredMode != LanDiscoveryMode.DISCOVER_FRAMES) {
            return
        }
        retryJob?.cancel()
        retryJob = null
        val generation = lifecycleGeneration

        lateinit var listener: NsdManager.DiscoveryListener
        listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                synchronized(lock) {
                    if (!isCurrentDiscoveryLocked(listener, generation)) {
                        return
                    }
                    discoveryActive = false
                    discoveryListener = null
                    // The failed listener is also passed to stopServiceDiscovery, with any
                    // exception ignored, before the retry is scheduled.
                    safeStopDiscovery(listener)
                    setError(errorCode = errorCode, message = "nsd_start_discovery_failed")
                    scheduleRecoveryLocked(
                        failedMode = LanDiscoveryMode.DISCOVER_FRAMES,
                        generation = generation
                    )
                }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                synchronized(lock) {
                    if (!isCurrentDiscoveryLocked(listener, generation)) {
                        return
                    }
                    discoveryActive = false
                    discoveryListener = null
                    if (desiredMode == LanDiscoveryMode.DISCOVER_FRAMES) {
                        setError(errorCode = errorCode, message = "nsd_stop_discovery_failed")
                        scheduleRecoveryLocked(
                            failedMode = LanDiscoveryMode.DISCOVER_FRAMES,
                            generation = generation
                        )
                    }
                }
            }

            override fun onDiscoveryStarted(serviceType: String) {
                synchronized(lock) {
                    if (!isCurrentDiscoveryLocked(listener, generation)) {
                        // Discovery that starts after a stop or a newer attempt is stopped at once
                        // instead of being left running.
                        safeStopDiscovery(listener)
                        return
                    }
                    discoveryActive = true
                    markRecoverySuccessLocked()
                    _state.value = _state.value.copy(
                        mode = LanDiscoveryMode.DISCOVER_FRAMES,
                        status = LanDiscoveryStatus.RUNNING,
                        lastErrorCode = null,
                        lastErrorMessage = null
                    )
                }
            }

            override fun onDiscoveryStopped(serviceType: String) {
                synchronized(lock) {
                    if (!isCurrentDiscoveryLocked(listener, generation)) {
                        return
                    }
                    discoveryActive = false
                    discoveryListener = null
                    if (desiredMode == LanDiscoveryMode.DISCOVER_FRAMES) {
                        setError(errorCode = null, message = "nsd_discovery_stopped")
                        scheduleRecoveryLocked(
                            failedMode = LanDiscoveryMode.DISCOVER_FRAMES,
                            generation = generation
                        )
                    }
                }
            }

            // The currency check holds the lock only briefly; enqueueResolve takes it again and
            // rechecks the mode and discoveryActive before queuing.
            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                synchronized(lock) {
                    if (!isCurrentDiscoveryLocked(listener, generation)) {
                        return
                    }
                }
                if (!serviceTypeMatches(serviceInfo.serviceType)) {
                    return
                }
                enqueueResolve(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                synchronized(lock) {
                    if (!isCurrentDiscoveryLocked(listener, generation)) {
                        return
                    }
                    // Removes the name from the queued set and the frame from the published list,
                    // so a later find resolves it again.
                    queuedServiceNames.remove(serviceInfo.serviceName)
                    val filtered = _state.value.discoveredFrames
                        .filterNot { it.serviceName == serviceInfo.serviceName }
                    _state.value = _state.value.copy(discoveredFrames = filtered)
                }
            }
        }
        discoveryListener = listener
        discoveryActive = false
        pendingResolveQueue.clear()
        queuedServiceNames.clear()
        resolveInProgress = false
        _state.value = _state.value.copy(
            mode = LanDiscoveryMode.DISCOVER_FRAMES,
            status = LanDiscoveryStatus.STARTING,
            discoveredFrames = emptyList()
        )

        // A synchronous exception from discoverServices is handled like a start failure: error
        // state plus a scheduled retry.
        try {
            nsdManager.discoverServices(
                "_bestphotoframe._tcp.",
                NsdManager.PROTOCOL_DNS_SD,
                listener
            )
        } catch (e: RuntimeException) {
            if (isCurrentDiscoveryLocked(listener, generation)) {
                discoveryListener = null
                discoveryActive = false
                setError(errorCode = null, message = e.javaClass.simpleName)
                scheduleRecoveryLocked(
                    failedMode = LanDiscoveryMode.DISCOVER_FRAMES,
                    generation = generation
                )
            }
        }
    }

    /**
     * Ignores requests from stale attempts or for a mode that is no longer wanted, and keeps at
     * most one pending retry. The delay uses the current counter before it is increased: the first
     * failure waits delayMillis(0) and sets the counter to 1; a second failure before any success
     * waits delayMillis(1).
     */
    private fun scheduleRecoveryLocked(failedMode: LanDiscoveryMode, generation: Long) {
        if (lifecycleGeneration != generation || desiredMode != failedMode) {
            return
        }
        if (failedMode == LanDiscoveryMode.IDLE) {
            return
        }
        if (retryJob?.isActive == true) {
            return
        }

        val delayMs = LanDiscoveryRecoveryPolicy.delayMillis(retryAttempt)
        retryAttempt += 1
        retryJob = recoveryScope.launch {
            delay(delayMs)
            synchronized(lock) {
                // Cleared before restarting because this job is still active while it runs; left
                // set, a new attempt that fails synchronously would find an active retryJob and
                // schedule no further retry.
                retryJob = null
                // Rechecked after the delay because a stop or a mode switch may have happened
                // while waiting.
                if (lifecycleGeneration != generation || desiredMode != failedMode) {
                    return@launch
                }
                when (failedMode) {
                    LanDiscoveryMode.ADVERTISE_FRAME -> startAdvertisingAttemptLocked()
                    LanDiscoveryMode.DISCOVER_FRAMES -> startDiscoveryAttemptLocked()
                    LanDiscoveryMode.IDLE -> Unit
                }
            }
        }
    }

    private fun markRecoverySuccessLocked() {
        retryJob?.cancel()
        retryJob = null
        retryAttempt = 0
    }

    /**
     * The generation is bumped and both listeners are nulled before unregisterService and
     * stopServiceDiscovery are called, so the callbacks those calls trigger fail the currency
     * check and schedule no retry.
     */
    private fun stopLocked() {
        lifecycleGeneration += 1L
        desiredMode = LanDiscoveryMode.IDLE
        desiredAdvertisement = null
        retryJob?.cancel()
        retryJob = null
        retryAttempt = 0

        val previousRegistrationListener = registrationListener
        registrationListener = null
        registrationActive = false
        if (previousRegistrationListener != null) {
            safeUnregister(previousRegistrationListener)
        }

        val previousDiscoveryListener = discoveryListener
        discoveryListener = null
        discoveryActive = false
        if (previousDiscoveryListener != null) {
            safeStopDiscovery(previousDiscoveryListener)
        }

        pendingResolveQueue.clear()
        queuedServiceNames.clear()
        resolveInProgress = false
        // copy leaves lastErrorCode and lastErrorMessage as they were; only mode, status, the
        // service name and the frame list are reset.
        _state.value = _state.value.copy(
            mode = LanDiscoveryMode.IDLE,
            status = LanDiscoveryStatus.STOPPED,
            registeredServiceName = null,
            discoveredFrames = emptyList()
        )
    }

    /**
     * Both tests are needed: the generation catches a stop, and the identity test catches a retry,
     * which creates a new listener without bumping the generation.
     */
    private fun isCurrentRegistrationLocked(
        listener: NsdManager.RegistrationListener,
        generation: Long
    ): Boolean {
        return lifecycleGeneration == generation && registrationListener === listener
    }

    private fun isCurrentDiscoveryLocked(
        listener: NsdManager.DiscoveryListener,
        generation: Long
    ): Boolean {
        return lifecycleGeneration == generation && discoveryListener === listener
    }

    /**
     * RuntimeExceptions from NsdManager are ignored so teardown and stale-callback cleanup
     * continue.
     */
    private fun safeUnregister(listener: NsdManager.RegistrationListener) {
        try {
            nsdManager.unregisterService(listener)
        } catch (_: RuntimeException) {
        }
    }

    private fun safeStopDiscovery(listener: NsdManager.DiscoveryListener) {
        try {
            nsdManager.stopServiceDiscovery(listener)
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Deduplicates by service name against the published frames and the queued set; a service
     * reported twice is resolved once, and an already published frame is not resolved again.
     */
    private fun enqueueResolve(serviceInfo: NsdServiceInfo) {
        synchronized(lock) {
            if (desiredMode != LanDiscoveryMode.DISCOVER_FRAMES || !discoveryActive) {
                return
            }
            val alreadyResolved = _state.value.discoveredFrames.any { it.serviceName == serviceInfo.serviceName }
            if (alreadyResolved || queuedServiceNames.contains(serviceInfo.serviceName)) {
                return
            }
            queuedServiceNames += serviceInfo.serviceName
            pendingResolveQueue.addLast(serviceInfo)
            if (!resolveInProgress) {
                resolveNextLocked()
            }
        }
    }

    /**
     * Processes one queued service per call; each resolve callback or exception calls it again,
     * which keeps at most one resolve outstanding and drains the queue in order.
     */
    private fun resolveNextLocked() {
        val serviceInfo = pendingResolveQueue.pollFirst()
        if (serviceInfo == null) {
            resolveInProgress = false
            return
        }
        // When discovery is no longer active the polled entry is dropped and the chain ends; the
        // next discovery attempt clears whatever remains.
        if (desiredMode != LanDiscoveryMode.DISCOVER_FRAMES || !discoveryActive) {
            queuedServiceNames.remove(serviceInfo.serviceName)
            resolveInProgress = false
            return
        }

        val generation = lifecycleGeneration
        resolveInProgress = true
        try {
            nsdManager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
                override fun onResolveFailed(failedServiceInfo: NsdServiceInfo, errorCode: Int) {
                    synchronized(lock) {
                        // Stale callbacks return without advancing the queue; a newer attempt has
                        // already reset it.
                        if (lifecycleGeneration != generation || desiredMode != LanDiscoveryMode.DISCOVER_FRAMES) {
                            return
                        }
                        queuedServiceNames.remove(failedServiceInfo.serviceName)
                        resolveInProgress = false
                        resolveNextLocked()
                    }
                }

                override fun onServiceResolved(resolvedServiceInfo: NsdServiceInfo) {
                    synchronized(lock) {
                        if (lifecycleGeneration != generation || desiredMode != LanDiscoveryMode.DISCOVER_FRAMES) {
                            return
                        }
                        queuedServiceNames.remove(resolvedServiceInfo.serviceName)
                        // Attribute values are byte arrays decoded as UTF-8; a missing key gives
                        // null.
                        val peerDeviceId = resolvedServiceInfo.attributes["id"]
                            ?.toString(Charsets.UTF_8)
                        // This device's own advertisement is skipped, and the chain moves on to
                        // the next queued service.
                        if (peerDeviceId == deviceId) {
                            resolveInProgress = false
                            resolveNextLocked()
                            return
                        }
                        val roleValue = resolvedServiceInfo.attributes["role"]
                            ?.toString(Charsets.UTF_8)
                        // A missing role is rejected the same way as any value other than "frame".
                        if (roleValue != "frame") {
                            resolveInProgress = false
                            resolveNextLocked()
                            return
                        }

                        val now = System.currentTimeMillis()
                        val resolvedFrame = DiscoveredFrame(
                            serviceName = resolvedServiceInfo.serviceName,
                            deviceId = peerDeviceId,
                            hostAddress = resolvedServiceInfo.host?.hostAddress,
                            port = resolvedServiceInfo.port,
                            mediaPort = resolvedServiceInfo.attributes["mp"]
                                ?.toString(Charsets.UTF_8)
                                ?.toIntOrNull(),
                            catalogPort = resolvedServiceInfo.attributes["cp"]
                                ?.toString(Charsets.UTF_8)
                                ?.toIntOrNull(),
                            protocolVersion = resolvedServiceInfo.attributes["pv"]
                                ?.toString(Charsets.UTF_8)
                                ?.toIntOrNull(),
                            firstSeenAtEpochMillis = _state.value.discoveredFrames.firstOrNull {
                                it.serviceName == resolvedServiceInfo.serviceName
                            }?.firstSeenAtEpochMillis ?: now,
                            lastSeenAtEpochMillis = now
                        )
                        // Replaces any entry with the same name and sorts by lowercased name, so
                        // "frame-B" comes before "frame-c".
                        val updated = (_state.value.discoveredFrames
                            .filterNot { it.serviceName == resolvedFrame.serviceName } + resolvedFrame)
                            .sortedBy { it.serviceName.lowercase() }
                        _state.value = _state.value.copy(discoveredFrames = updated)
                        resolveInProgress = false
                        resolveNextLocked()
                    }
                }
            })
        } catch (_: RuntimeException) {
            queuedServiceNames.remove(serviceInfo.serviceName)
            resolveInProgress = false
            resolveNextLocked()
        }
    }

    /**
     * Ignores trailing dots and case: "_bestphotoframe._tcp" and "_BESTPHOTOFRAME._TCP." both
     * match.
     */
    private fun serviceTypeMatches(serviceType: String): Boolean {
        return serviceType.trimEnd('.')
            .equals("_bestphotoframe._tcp.".trimEnd('.'), ignoreCase = true)
    }

    /**
     * Keeps mode, frames and service name; only the status and error fields change, and the next
     * RUNNING transition clears the error fields.
     */
    private fun setError(errorCode: Int?, message: String) {
        _state.value = _state.value.copy(
            status = LanDiscoveryStatus.ERROR,
            lastErrorCode = errorCode,
            lastErrorMessage = message
        )
    }
}
