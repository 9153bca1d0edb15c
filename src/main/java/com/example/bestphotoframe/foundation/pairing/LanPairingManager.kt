/*
 * Runs a LAN pairing handshake between a frame and a phone over a single TCP connection that
 * carries text lines. The frame listens and handles one session at a time. The phone connects and
 * sends its hello first, and then the frame replies. Each side builds an ephemeral key pair, and
 * both derive a SAS code and a trust secret from the two hellos. Every step is published as a
 * PairingState on a StateFlow. After both users confirm within the policy window, the peer is
 * saved to TrustedDeviceStore with the secret and the connection is closed. Public methods return
 * quickly and leave the network work to coroutines on the IO dispatcher.
 */
package com.example.bestphotoframe.foundation.pairing

import android.content.Context
import android.os.Build
import com.example.bestphotoframe.foundation.identity.DeviceType
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LanPairingManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Read or created once when the manager is built, then sent as the local deviceId in every
     * hello.
     */
    private val localDeviceId = LocalDeviceIdentityRepository(appContext).getOrCreateDeviceId()
    private val trustedDeviceStore = TrustedDeviceStore(appContext)
    /**
     * With SupervisorJob, a failing accept, session or timer coroutine does not cancel the others
     * in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards activeSession and pendingSockets. A session monitor may be held while taking this
     * lock, but a session monitor is never taken while holding it, which rules out lock-order
     * deadlocks.
     */
    private val lock = Any()
    /**
     * Marked volatile because isFrameServerHealthy and activateSession read it from other threads
     * without taking the lock.
     */
    @Volatile private var serverSocket: ServerSocket? = null
    /**
     * Written only while holding lock; volatile also makes a plain read see the latest session.
     */
    @Volatile private var activeSession: ActiveSession? = null
    // Guarded by lock. Sockets of connections started here and not yet finished; closed by
    // closeActiveSession.
    private val pendingSockets = mutableSetOf<Socket>()

    /**
     * Starts in PairingState's default status, with the trusted list loaded when the manager is
     * built.
     */
    private val _state = MutableStateFlow(
        PairingState(
            localDeviceId = localDeviceId,
            trustedDevices = trustedDeviceStore.list()
        )
    )
    val state: StateFlow<PairingState> = _state.asStateFlow()

    /**
     * Tears down any earlier server and session first, so a second call restarts cleanly. It
     * returns the port actually bound, which is an OS-chosen port if the preferred one was
     * unavailable, or -1 if binding fails.
     */
    fun startFrameServer(): Int {
        stopNetwork()
        normalizeFrameTrustForLifecycle()
        return try {
            val socket = openServerSocket(42177)
            serverSocket = socket
            _state.value = PairingState(
                status = PairingStatus.WAITING_FOR_PEER,
                localDeviceId = localDeviceId,
                localDeviceType = DeviceType.FRAME,
                listeningPort = socket.localPort,
                trustedDevices = trustedDeviceStore.list()
            )
            // The accept loop runs until the socket is closed; stopNetwork closing it makes accept
            // throw, and the loop then returns.
            scope.launch { acceptLoop(socket) }
            socket.localPort
        } catch (e: Exception) {
            setError(DeviceType.FRAME, e.javaClass.simpleName)
            -1
        }
    }

    /**
     * Closes only the current session and any pending sockets; a running frame server socket is
     * left open. A null or blank host, or a port of 0 or below, is reported as
     * invalid_frame_address before any network work starts.
     */
    fun connectToFrame(frame: DiscoveredFrame) {
        val host = frame.hostAddress
        if (host.isNullOrBlank() || frame.port <= 0) {
            setError(DeviceType.PHONE, "invalid_frame_address")
            return
        }
        closeActiveSession()
        // Built with copy, so trustedDevices and listeningPort are kept. Peer fields come from
        // discovery, so the target can be shown before its hello arrives.
        _state.value = _state.value.copy(
            status = PairingStatus.CONNECTING,
            localDeviceType = DeviceType.PHONE,
            sessionId = null,
            expiresAtEpochMillis = null,
            peerDeviceId = frame.deviceId,
            peerDisplayName = frame.serviceName,
            sasCode = null,
            localConfirmed = false,
            remoteConfirmed = false,
            errorCode = null,
            errorMessageKey = null,
            errorMessage = null
        )
        scope.launch {
            runPhoneClient(host, frame.port, frame.deviceId)
        }
    }

    /**
     * Runs under the session monitor, so this path and the reader's CONFIRM handling cannot
     * interleave. Whichever of the two sees both flags set calls completePairing.
     */
    fun confirmCurrentPairing() {
        scope.launch {
            val session = synchronized(lock) { activeSession } ?: return@launch
            synchronized(session) {
                if (session.completed) return@launch
                // A confirm made after the TTL turns into an expiry instead of being sent.
                if (isSessionExpired(session)) {
                    expireSession(session)
                    return@launch
                }
                session.localConfirmed = true
                // Uses elapsed realtime, which wall-clock changes do not affect;
                // canCompletePairing checks this timestamp.
                session.localConfirmedAtElapsedRealtime = android.os.SystemClock.elapsedRealtime()
                try {
                    sendLine(session.writer, PairingWireCodec.confirm(session.sessionId))
                } catch (e: Exception) {
                    setError(session.localDeviceType, "confirm_send_failed:" + e.javaClass.simpleName)
                    // closeSession clears activeSession, so the reader's finally block sees it is
                    // no longer the active session and adds no second error.
                    closeSession(session)
                    return@launch
                }
                updateSessionState(session)
                if (session.remoteConfirmed) completePairing(session)
            }
        }
    }

    /**
     * The REJECT is sent as a best effort. Setting completed under the monitor stops the reader's
     * finally block from reporting pairing_connection_closed once the socket closes.
     */
    fun rejectCurrentPairing() {
        scope.launch {
            val session = synchronized(lock) { activeSession } ?: return@launch
            synchronized(session) {
                runCatching { sendLine(session.writer, PairingWireCodec.reject(session.sessionId, "user_rejected")) }
                session.completed = true
            }
            _state.value = _state.value.copy(
                status = PairingStatus.REJECTED,
                sasCode = null,
                localConfirmed = false,
                remoteConfirmed = false,
                errorCode = PairingErrorCode.USER_REJECTED,
                errorMessageKey = PairingErrorCode.USER_REJECTED.messageKey
            )
            closeSession(session)
        }
    }

    fun stop() {
        stopNetwork()
        _state.value = PairingState(status = PairingStatus.IDLE, localDeviceId = localDeviceId, trustedDevices = trustedDeviceStore.list())
    }

    fun isFrameServerHealthy(): Boolean {
        val socket = serverSocket
        return socket != null && socket.isBound && !socket.isClosed
    }

    /**
     * A null or blank id is treated as untrusted without asking the store.
     */
    fun isTrusted(deviceId: String?): Boolean = !deviceId.isNullOrBlank() && trustedDeviceStore.isTrusted(deviceId)

    /**
     * The published trusted list is refreshed only when the store reports an actual removal.
     */
    fun revokeTrustedDevice(deviceId: String): Boolean {
        val removed = trustedDeviceStore.revoke(deviceId)
        if (removed) _state.value = _state.value.copy(trustedDevices = trustedDeviceStore.list())
        return removed
    }

    private fun normalizeFrameTrustForLifecycle() {
        // Currently a no-op.
    }

    /**
     * reuseAddress is set before bind so a restart can rebind the port. If binding the preferred
     * port fails, port 0 lets the OS pick a free one; an error from that second bind propagates to
     * startFrameServer.
     */
    private fun openServerSocket(preferredPort: Int): ServerSocket {
        return try {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(preferredPort))
            }
        } catch (_: Exception) {
            ServerSocket().apply {
                reuseAddress = true
                bind(InetSocketAddress(0))
            }
        }
    }

    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (_: Exception) {
                return
            }
            // Connections still in their handshake do not count here, so two phones can handshake
            // at once. The second to reach activateSession gets pairing_session_busy and is closed
            // without an error shown.
            val busy = synchronized(lock) { activeSession != null }
            if (busy) {
                runCatching {
                    // use closes the writer and with it the socket stream; the explicit close
                    // below still runs in case writing failed.
                    BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)).use { writer ->
                        sendLine(writer, PairingWireCodec.busy())
                    }
                }
                runCatching { socket.close() }
                continue
            }
            scope.launch { runFrameSession(socket) }
        }
    }

    /**
     * Frame side, where the phone speaks first. Registering the socket as pending lets
     * closeActiveSession abort it mid-handshake.
     */
    private fun runFrameSession(socket: Socket) {
        synchronized(lock) { pendingSockets.add(socket) }
        try {
            socket.tcpNoDelay = true
            // The hello read is bounded by the session lifetime.
            socket.soTimeout = PairingSecurityPolicy.SESSION_TTL_MS.toInt()
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            // A null line means the phone closed the connection before sending anything.
            val remoteLine = reader.readLine() ?: throw IllegalStateException("missing_client_hello")
            // A timeout of 0 means later reads have no limit; they end only when the peer
            // disconnects or the socket is closed.
            socket.soTimeout = 0
            if (!remoteLine.startsWith("HELLO|")) throw IllegalStateException("invalid_client_hello")
            val remoteHello = PairingWireCodec.decodeHello(remoteLine)
            // A failed require throws IllegalArgumentException, which the frame reports only by
            // its class name.
            require(remoteHello.deviceType == DeviceType.PHONE) { "frame_accepts_phone_only" }
            framePairingRejectionReason(remoteHello.deviceId)?.let { reason ->
                sendLine(writer, PairingWireCodec.reject(remoteHello.sessionId, reason))
                runCatching { socket.close() }
                return
            }

            // A fresh key pair is made for each session, so no key material carries over between
            // pairings.
            val keyPair = PairingCrypto.generateEphemeralKeyPair()
            // The frame echoes the phone's sessionId, which runPhoneClient requires to match.
            val localHello = PairingHello(
                sessionId = remoteHello.sessionId,
                deviceId = localDeviceId,
                deviceType = DeviceType.FRAME,
                displayName = Build.MODEL ?: "Android Frame",
                publicKeyBytes = keyPair.public.encoded,
                nonce = PairingCrypto.randomNonce()
            )
            sendLine(writer, PairingWireCodec.encodeHello(localHello))

            // Both sides call derive with their own key pair plus the local and remote hellos, in
            // that order.
            val crypto = PairingCrypto.derive(keyPair, localHello, remoteHello)
            val session = ActiveSession(socket, reader, writer, DeviceType.FRAME, localHello.sessionId, android.os.SystemClock.elapsedRealtime(), remoteHello, crypto.trustSecret, crypto.sasCode)
            activateSession(session)
            readSessionMessages(session)
        } catch (e: Exception) {
            runCatching { socket.close() }
            // An error is shown only if this socket was still pending and no session is active.
            // Sockets already cleared by closeActiveSession, and the loser of a busy race, stay
            // silent.
            if (synchronized(lock) { pendingSockets.remove(socket) && activeSession == null }) setError(DeviceType.FRAME, e.javaClass.simpleName)
        } finally {
            synchronized(lock) { pendingSockets.remove(socket) }
        }
    }

    /**
     * Phone side. The socket is created and registered before connect so closeActiveSession can
     * abort a connect that is still in progress.
     */
    private fun runPhoneClient(host: String, port: Int, expectedFrameId: String?) {
        val socket = Socket()
        synchronized(lock) { pendingSockets.add(socket) }
        try {
            // 7000 ms applies to connecting. The hello read is bounded by the session lifetime;
            // later reads have no timeout and end only when the socket is closed, for example by expiry.
            socket.connect(InetSocketAddress(host, port), 7000)
            socket.tcpNoDelay = true
            socket.soTimeout = PairingSecurityPolicy.SESSION_TTL_MS.toInt()
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))
            val writer = BufferedWriter(OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8))
            val keyPair = PairingCrypto.generateEphemeralKeyPair()
            val localHello = PairingHello(
                sessionId = PairingSecurityPolicy.newSessionId(),
                deviceId = localDeviceId,
                deviceType = DeviceType.PHONE,
                displayName = Build.MODEL ?: "Android Phone",
                publicKeyBytes = keyPair.public.encoded,
                nonce = PairingCrypto.randomNonce()
            )
            sendLine(writer, PairingWireCodec.encodeHello(localHello))
            val remoteLine = reader.readLine() ?: throw IllegalStateException("missing_frame_hello")
            socket.soTimeout = 0
            // BUSY and REJECT replies become exception messages. The catch below passes them to
            // setError, where PairingErrorCode.fromDetail maps them.
            if (remoteLine.startsWith("BUSY|")) throw IllegalStateException("frame_busy")
            if (remoteLine.startsWith("REJECT|")) throw IllegalStateException(PairingWireCodec.decodeReject(remoteLine).reason)
            val remoteHello = PairingWireCodec.decodeHello(remoteLine)
            // The frame must echo the sessionId this phone generated, which ties the reply to this
            // request.
            require(remoteHello.sessionId == localHello.sessionId) { "pairing_session_mismatch" }
            require(remoteHello.deviceType == DeviceType.FRAME) { "phone_pairs_with_frame_only" }
            // The check applies only when discovery supplied an id. A null or blank expected id
            // skips it.
            if (!expectedFrameId.isNullOrBlank()) {
                require(remoteHello.deviceId == expectedFrameId) { "qr_device_identity_mismatch" }
            }
            val crypto = PairingCrypto.derive(keyPair, localHello, remoteHello)
            val session = ActiveSession(socket, reader, writer, DeviceType.PHONE, localHello.sessionId, android.os.SystemClock.elapsedRealtime(), remoteHello, crypto.trustSecret, crypto.sasCode)
            activateSession(session)
            readSessionMessages(session)
        } catch (e: Exception) {
            runCatching { socket.close() }
            if (synchronized(lock) { pendingSockets.remove(socket) && activeSession == null }) {
                // Unlike the frame, the phone prefers the exception message, such as frame_busy or
                // a reject reason, and falls back to the class name when the message is null or
                // blank.
                setError(DeviceType.PHONE, e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName)
            }
        } finally {
            synchronized(lock) { pendingSockets.remove(socket) }
        }
    }

    /**
     * The check and set happen under lock, so at most one session is active. The exception goes
     * back to the caller's catch, which closes the socket.
     */
    private fun activateSession(session: ActiveSession) {
        synchronized(lock) {
            if (activeSession != null) throw IllegalStateException("pairing_session_busy")
            activeSession = session
        }
        // Replaces the whole state instead of copying it, so leftovers from earlier attempts, such
        // as errors, are cleared.
        _state.value = PairingState(
            status = PairingStatus.VERIFY_CODE,
            localDeviceId = localDeviceId,
            localDeviceType = session.localDeviceType,
            listeningPort = serverSocket?.localPort,
            sessionId = session.sessionId,
            expiresAtEpochMillis = System.currentTimeMillis() + PairingSecurityPolicy.SESSION_TTL_MS,
            peerDeviceId = session.remoteHello.deviceId,
            peerDeviceType = session.remoteHello.deviceType,
            peerDisplayName = session.remoteHello.displayName,
            sasCode = session.sasCode,
            localConfirmed = false,
            remoteConfirmed = false,
            errorCode = null,
            errorMessageKey = null,
            errorMessage = null,
            trustedDevices = trustedDeviceStore.list()
        )
        // The timer fires once per session. The identity check keeps it from expiring a later
        // session, and expireSession still re-checks isSessionExpired itself.
        scope.launch {
            delay(PairingSecurityPolicy.SESSION_TTL_MS)
            val stillActive = synchronized(lock) { activeSession === session }
            if (stillActive) expireSession(session)
        }
    }

    /**
     * Blocks this coroutine for the whole session. Lines with another sessionId, and lines no
     * branch matches, are ignored.
     */
    private fun readSessionMessages(session: ActiveSession) {
        try {
            while (!session.socket.isClosed) {
                // A null line means the peer closed the connection, so the loop ends normally.
                val line = session.reader.readLine() ?: break
                when {
                    PairingWireCodec.isConfirm(line, session.sessionId) -> {
                        val shouldContinue = synchronized(session) {
                            if (isSessionExpired(session)) {
                                expireSession(session)
                                false
                            } else {
                                session.remoteConfirmed = true
                                session.remoteConfirmedAtElapsedRealtime = android.os.SystemClock.elapsedRealtime()
                                updateSessionState(session)
                                if (session.localConfirmed) completePairing(session)
                                true
                            }
                        }
                        if (!shouldContinue) break
                    }
                    line.startsWith("REJECT|") -> {
                        // A REJECT that is malformed or belongs to another session is skipped and
                        // does not end this session.
                        val reject = runCatching { PairingWireCodec.decodeReject(line) }.getOrNull() ?: continue
                        if (reject.sessionId != session.sessionId) continue
                        synchronized(session) { session.completed = true }
                        // Only the reason session_expired maps to EXPIRED; any other reason counts
                        // as a peer rejection, and the raw reason is kept in errorMessage.
                        val expired = reject.reason == "session_expired"
                        val code = if (expired) PairingErrorCode.SESSION_EXPIRED else PairingErrorCode.PEER_REJECTED
                        _state.value = _state.value.copy(
                            status = if (expired) PairingStatus.EXPIRED else PairingStatus.REJECTED,
                            sasCode = null,
                            localConfirmed = false,
                            remoteConfirmed = false,
                            errorCode = code,
                            errorMessageKey = code.messageKey,
                            errorMessage = reject.reason
                        )
                        closeSession(session)
                        break
                    }
                    // A PAIRED line is accepted but changes nothing. This side completes only
                    // through its own completePairing.
                    PairingWireCodec.isPaired(line, session.sessionId) -> Unit
                }
            }
        } catch (_: Exception) {
        } finally {
            // Runs for a clean end, an exception, or a socket closed elsewhere.
            val failed = synchronized(session) { !session.completed }
            // Only report an error for a session that ended without a result and is still the active one.
            if (failed && synchronized(lock) { activeSession === session }) setError(session.localDeviceType, "pairing_connection_closed")
            synchronized(lock) { if (activeSession === session) activeSession = null }
            runCatching { session.socket.close() }
        }
    }

    private fun isSessionExpired(session: ActiveSession): Boolean =
        PairingSecurityPolicy.isExpired(session.startedAtElapsedRealtime, android.os.SystemClock.elapsedRealtime())

    /**
     * Idempotent through completed, because the timer, both confirm paths and completePairing may
     * all call it. Nested synchronized on the same session is allowed, since JVM monitors are
     * reentrant.
     */
    private fun expireSession(session: ActiveSession) {
        synchronized(session) {
            if (session.completed || !isSessionExpired(session)) return
            session.completed = true
            runCatching { sendLine(session.writer, PairingWireCodec.reject(session.sessionId, "session_expired")) }
        }
        _state.value = _state.value.copy(
            status = PairingStatus.EXPIRED,
            sasCode = null,
            localConfirmed = false,
            remoteConfirmed = false,
            errorCode = PairingErrorCode.SESSION_EXPIRED,
            errorMessageKey = PairingErrorCode.SESSION_EXPIRED.messageKey,
            errorMessage = "session_expired"
        )
        closeSession(session)
    }

    /**
     * LOCAL_CONFIRMED reflects only the local flag. When only the remote side has confirmed, the
     * status stays VERIFY_CODE with remoteConfirmed set to true.
     */
    private fun updateSessionState(session: ActiveSession) {
        _state.value = _state.value.copy(
            status = if (session.localConfirmed) PairingStatus.LOCAL_CONFIRMED else PairingStatus.VERIFY_CODE,
            localConfirmed = session.localConfirmed,
            remoteConfirmed = session.remoteConfirmed
        )
    }

    /**
     * If the policy refuses for any reason other than expiry, this returns and leaves the session
     * open, so a later confirm can try again.
     */
    private fun completePairing(session: ActiveSession) {
        synchronized(session) {
            if (session.completed) return
            // Takes lock while holding the session monitor, which is the allowed lock order.
            if (synchronized(lock) { activeSession !== session }) return
            val now = android.os.SystemClock.elapsedRealtime()
            if (!PairingSecurityPolicy.canCompletePairing(session.startedAtElapsedRealtime, now, session.localConfirmedAtElapsedRealtime, session.remoteConfirmedAtElapsedRealtime)) {
                if (PairingSecurityPolicy.isExpired(session.startedAtElapsedRealtime, now)) expireSession(session)
                return
            }
            session.completed = true
            // A re-paired device keeps its stored scope and familyId; a device seen for the first
            // time starts as TRIAL.
            val existing = trustedDeviceStore.find(session.remoteHello.deviceId)
            val trusted = TrustedDevice(
                deviceId = session.remoteHello.deviceId,
                deviceType = session.remoteHello.deviceType,
                displayName = session.remoteHello.displayName,
                pairedAtEpochMillis = System.currentTimeMillis(),
                scope = existing?.scope ?: TrustedDeviceScope.TRIAL,
                familyId = existing?.familyId
            )
            try {
                // If saving fails, no PAIRED line is sent. Because completed is already true, the
                // reader's finally block adds no connection-closed error on top of this one.
                trustedDeviceStore.save(trusted, session.trustSecret)
            } catch (e: Exception) {
                setError(session.localDeviceType, "trusted_device_persist_failed:" + e.javaClass.simpleName)
                closeSession(session)
                return
            }
            // Sending PAIRED is best effort; the local trust record is already saved either way.
            runCatching { sendLine(session.writer, PairingWireCodec.paired(session.sessionId)) }
            _state.value = _state.value.copy(status = PairingStatus.PAIRED, localConfirmed = true, remoteConfirmed = true, trustedDevices = trustedDeviceStore.list())
            closeSession(session)
        }
    }

    /**
     * Closing the socket makes the blocked readLine in readSessionMessages throw, which ends that
     * loop.
     */
    private fun closeSession(session: ActiveSession) {
        synchronized(lock) { if (activeSession === session) activeSession = null }
        runCatching { session.socket.close() }
    }

    /**
     * Marks the session completed before closing it, so its reader finally block reports no error.
     * Sockets still in their handshake are closed too, which makes their handlers fail silently.
     */
    private fun closeActiveSession() {
        val session = synchronized(lock) {
            val session = activeSession
            activeSession = null
            session
        }
        if (session != null) {
            synchronized(session) { session.completed = true }
            runCatching { session.socket.close() }
        }
        val pending = synchronized(lock) { pendingSockets.toList().also { pendingSockets.clear() } }
        pending.forEach { runCatching { it.close() } }
    }

    /**
     * Closing the server socket ends acceptLoop; clearing the field first makes
     * isFrameServerHealthy return false right away.
     */
    private fun stopNetwork() {
        closeActiveSession()
        val server = serverSocket
        serverSocket = null
        runCatching { server?.close() }
    }

    /**
     * The code is mapped from the detail string, and the full string is kept in errorMessage. For
     * example, confirm_send_failed:IOException keeps the exception's class name.
     */
    private fun setError(localDeviceType: DeviceType, message: String) {
        val code = PairingErrorCode.fromDetail(message)
        _state.value = _state.value.copy(
            status = PairingStatus.ERROR,
            localDeviceType = localDeviceType,
            sasCode = null,
            localConfirmed = false,
            remoteConfirmed = false,
            errorCode = code,
            errorMessageKey = code.messageKey,
            errorMessage = message,
            trustedDevices = trustedDeviceStore.list()
        )
    }

    /**
     * The writer's monitor keeps lines written from the reader thread and from user-triggered
     * coroutines from interleaving. Flushing after each line sends it right away, since the peer
     * reads one line at a time.
     */
    private fun sendLine(writer: BufferedWriter, line: String) {
        synchronized(writer) {
            writer.write(line)
            writer.newLine()
            writer.flush()
        }
    }

    private fun framePairingRejectionReason(peerDeviceId: String): String? = null

    /**
     * Mutable fields are guarded by this object's monitor. Code elsewhere in the class compares
     * sessions with identity (===), so the data-class equality is not relied on there.
     */
    private data class ActiveSession(
        val socket: Socket,
        val reader: BufferedReader,
        val writer: BufferedWriter,
        val localDeviceType: DeviceType,
        val sessionId: String,
        val startedAtElapsedRealtime: Long,
        val remoteHello: PairingHello,
        val trustSecret: ByteArray,
        val sasCode: String,
        var localConfirmed: Boolean = false,
        var remoteConfirmed: Boolean = false,
        var localConfirmedAtElapsedRealtime: Long? = null,
        var remoteConfirmedAtElapsedRealtime: Long? = null,
        var completed: Boolean = false
    )
}
