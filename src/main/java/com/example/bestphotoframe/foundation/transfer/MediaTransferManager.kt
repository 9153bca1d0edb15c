/*
 * Sends and receives media between paired devices over TCP, with this class acting both as the
 * receiving frame and as the sender. A listening socket hands each connection to its own
 * coroutine, which runs a signed OFFER, a signed READY carrying a fresh frame nonce, a DATA header
 * followed by AES-GCM ciphertext, and finally a signed ACK or an ERROR line. Both sides derive the
 * per-transfer key from the stored trust secret plus both nonces. Request id, sender, size and
 * hash are bound into the AAD. Every path writes to one shared StateFlow, so concurrent transfers
 * overwrite each other's status. A received file is hashed while it is staged, and it reaches the
 * inbox only after the tag, size and SHA-256 all check out.
 */
package com.example.bestphotoframe.foundation.transfer

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.lan.LocalDeviceIdentityRepository
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import com.example.bestphotoframe.foundation.pairing.TrustedRequestAuth
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import javax.crypto.AEADBadTagException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MediaTransferManager(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Outgoing offers name this id as the sender, and it is also bound into the data AAD.
     */
    private val localDeviceId = LocalDeviceIdentityRepository(appContext).getOrCreateDeviceId()
    private val trustStore = TrustedDeviceStore(appContext)
    private val inboxRepository = FrameInboxRepository(appContext)
    private val storage = FrameInboxStorage(appContext)
    private val secureRandom = SecureRandom()
    /**
     * SupervisorJob keeps one failed accept loop or connection handler from cancelling the others.
     * The IO dispatcher suits the blocking socket and stream calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the request ids of completed receives in insertion order, so trimming removes the
     * oldest first. Ids are added only after success, so a failed request can be offered again.
     */
    private val seenRequestIds = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * Read by the health check and by start/stop from whatever threads call them.
     */
    @Volatile
    private var serverSocket: ServerSocket? = null

    private val _state = MutableStateFlow(MediaTransferState(inboxItems = inboxRepository.listRecent()))
    val state: StateFlow<MediaTransferState> = _state.asStateFlow()

    /**
     * Returns the bound port, or -1 on failure, in which case ERROR state is set. It stops any
     * previous listener first: closing that socket ends the old accept loop. The fixed port 42178
     * matches the sender's default.
     */
    fun startFrameReceiver(): Int {
        stopFrameReceiver()
        inboxRepository.refreshPersistentStorageSnapshot()
        return try {
            val socket = ServerSocket()
            socket.reuseAddress = true
            socket.bind(InetSocketAddress(42178))
            serverSocket = socket
            _state.value = _state.value.copy(
                status = MediaTransferStatus.FRAME_LISTENING,
                listeningPort = socket.localPort,
                message = null,
                inboxItems = inboxRepository.listRecent()
            )
            // The accept loop runs in the background, so this call returns as soon as the socket
            // is bound.
            scope.launch { acceptLoop(socket) }
            socket.localPort
        } catch (error: Exception) {
            setError("frame_receiver_start_failed:${error.javaClass.simpleName}")
            -1
        }
    }

    fun isFrameReceiverHealthy(): Boolean = serverSocket?.let { it.isBound && !it.isClosed } == true

    /**
     * Clears the field before closing, so the health check reports false at once. Closing makes
     * the pending accept throw, which ends the loop. Status is reset only from FRAME_LISTENING, so
     * a RECEIVING, SUCCESS or ERROR state is left as it is.
     */
    fun stopFrameReceiver() {
        val server = serverSocket
        serverSocket = null
        server?.let { runCatching { it.close() } }
        if (_state.value.status == MediaTransferStatus.FRAME_LISTENING) {
            _state.value = _state.value.copy(status = MediaTransferStatus.IDLE, listeningPort = null)
        }
    }

    /**
     * Fire-and-forget: any failure shows up only as ERROR state.
     */
    fun sendPhoto(frame: DiscoveredFrame, uri: Uri) {
        scope.launch {
            runCatching { sendPhotoInternal(frame, uri) }
                .onFailure { error ->
                    setError("send_failed:${error.javaClass.simpleName}:${error.message ?: "unknown"}")
                }
        }
    }

    /**
     * Suspending variant of sendPhoto. It reports the failure both in the returned Result and in
     * ERROR state. onProgress receives (plain bytes sent, total plain bytes).
     */
    suspend fun sendPhotoAwait(
        frame: DiscoveredFrame,
        uri: Uri,
        sourceKey: String? = null,
        onProgress: ((Long, Long) -> Unit)? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching { sendPhotoInternal(frame, uri, sourceKey, onProgress) }
            .onFailure { error ->
                setError("send_failed:${error.javaClass.simpleName}:${error.message ?: "unknown"}")
            }
    }

    fun refreshInbox() {
        _state.value = _state.value.copy(inboxItems = inboxRepository.listRecent())
    }

    /**
     * Each connection gets its own coroutine, so a slow transfer never blocks new accepts. The
     * loop ends when accept throws, which is what closing the socket causes.
     */
    private fun acceptLoop(server: ServerSocket) {
        while (!server.isClosed) {
            val socket = try {
                server.accept()
            } catch (_: Exception) {
                break
            }
            scope.launch { handleIncoming(socket) }
        }
    }

    private fun handleIncoming(socket: Socket) {
        socket.use {
            socket.soTimeout = 60_000 // InputStream.read.
            val inputStream = socket.getInputStream()
            val outputStream = socket.getOutputStream()
            // Points at uncommitted staging so the catch block can abort it. It is nulled once the
            // staging is committed or discarded, so a stored file is never aborted.
            var staged: FrameInboxStorage.StagedTarget? = null
            try {
                // Expected layout:
                // OFFER|1|requestId|sourceDeviceId|createdAt|size|sha256|mimeB64|nameB64|senderNonce|[originKeyB64|]signature.
                // That gives 11 fields without an origin key and 12 with one.
                val offerParts = TransferWire.readLine(inputStream).split('|')
                require(
                    offerParts.size in 11..12 &&
                        offerParts[0] == "OFFER" &&
                        offerParts[1].toIntOrNull() == 1
                ) { "invalid_offer" }
                val requestId = offerParts[2]
                val sourceDeviceId = offerParts[3]
                val createdAt = offerParts[4].toLong()
                val sizeBytes = offerParts[5].toLong()
                val sha256 = offerParts[6].lowercase()
                val mimeB64 = offerParts[7]
                val displayNameB64 = offerParts[8]
                val senderNonce = offerParts[9]
                val originSourceKeyB64 = offerParts.takeIf { it.size == 12 }?.get(10)
                val originSourceKey = originSourceKeyB64?.let(TransferWire::unb64Text)
                    ?.trim()?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }?.lowercase()
                // An origin key that is present but malformed rejects the whole offer instead of
                // being dropped.
                require(originSourceKeyB64 == null || originSourceKey != null) { "invalid_source_key" }
                val signature = TransferWire.unb64(offerParts.last())
                require(sizeBytes in 1..MAX_PHOTO_BYTES) { "invalid_size" }
                require(sha256.matches(Regex("[0-9a-f]{64}"))) { "invalid_sha256" }
                // createdAt must lie within five minutes either way of the local clock. For
                // example, an offer stamped 6 minutes ago is rejected. A non-numeric createdAt or
                // size throws NumberFormatException, which ends up as an ERROR reply.
                require(abs(System.currentTimeMillis() - createdAt) <= MAX_CLOCK_SKEW_MS) { "stale_offer" }
                synchronized(seenRequestIds) {
                    require(!seenRequestIds.contains(requestId)) { "replayed_request" }
                }

                val trust = trustStore.loadTrustSecret(sourceDeviceId)
                    ?: throw SecurityException("untrusted_source_device")
                // The canonical string is rebuilt from the raw base64 fields as received, so the
                // signature covers exactly what the sender signed.
                val offerCanonical = TransferCanonical.offer(
                    requestId, sourceDeviceId, createdAt, sizeBytes, sha256,
                    mimeB64, displayNameB64, senderNonce, originSourceKeyB64
                )
                require(TrustedRequestAuth.verify(trust, offerCanonical.toByteArray(StandardCharsets.UTF_8), signature)) {
                    "invalid_offer_signature"
                }
                val mimeType = TransferWire.unb64Text(mimeB64)
                // Decoded fields are trusted only after the signature check above.
                require(mimeType.startsWith("image/") || mimeType.startsWith("video/")) { "v1_5e_media_type_not_supported" }
                val displayName = TransferWire.unb64Text(displayNameB64).take(200).ifBlank { "media" }
                // A fresh nonce for each connection is mixed into the key, so two transfers never
                // share a key even when a sender repeats its own nonce.
                val frameNonceBytes = ByteArray(16).also { secureRandom.nextBytes(it) }
                val frameNonce = TransferWire.b64(frameNonceBytes)
                val readyCanonical = TransferCanonical.ready(requestId, senderNonce, frameNonce)
                val readySignature = TrustedRequestAuth.sign(trust, readyCanonical.toByteArray(StandardCharsets.UTF_8))
                // The sender expects exactly six fields here:
                // READY|1|requestId|senderNonce|frameNonce|signature.
                TransferWire.writeLine(outputStream, "$readyCanonical|${TransferWire.b64(readySignature)}")
                _state.value = _state.value.copy(
                    status = MediaTransferStatus.AUTHENTICATING,
                    peerDeviceId = sourceDeviceId,
                    displayName = displayName,
                    bytesDone = 0,
                    totalBytes = sizeBytes,
                    message = null
                )

                val dataParts = TransferWire.readLine(inputStream).split('|')
                // Expected layout: DATA|1|requestId|ivB64|cipherLength. The request id must match
                // the one in the offer.
                require(dataParts.size == 5 && dataParts[0] == "DATA" && dataParts[1].toIntOrNull() == 1 && dataParts[2] == requestId) { "invalid_data_header" }
                val iv = TransferWire.unb64(dataParts[3])
                val remainingCipher = dataParts[4].toLong()
                require(iv.size == 12) { "invalid_gcm_iv" }
                // Ciphertext must be the plaintext plus the 16-byte tag. For example, a 1,000-byte
                // photo must announce 1,016.
                require(remainingCipher == sizeBytes + 16L) { "invalid_cipher_size" }
                val transferKey = MediaTransferCrypto.deriveTransferKey(trust, requestId, senderNonce, frameNonce)
                // Uses the offer's values, so any tampering with size, hash, sender or id makes
                // doFinal fail.
                val aad = dataAad(requestId, sourceDeviceId, sizeBytes, sha256)
                val cipher = MediaTransferCrypto.decryptCipher(transferKey, iv, aad)

                val target = storage.createStaging(requestId, mimeType)
                staged = target
                val digest = MessageDigest.getInstance("SHA-256")
                var plainBytes = 0L
                _state.value = _state.value.copy(status = MediaTransferStatus.RECEIVING)
                val buffer = ByteArray(BUFFER_SIZE)
                var remainingInput = remainingCipher
                // Reads exactly the announced number of bytes and never past it. Decrypted output
                // is still unauthenticated at this point, so it only goes to staging and the
                // running digest.
                while (remainingInput > 0L) {
                    val requested = minOf(buffer.size.toLong(), remainingInput).toInt()
                    val read = inputStream.read(buffer, 0, requested)
                    // EOF before all the ciphertext has arrived, for example because the sender
                    // closed the socket early.
                    if (read < 0) throw IllegalStateException("ciphertext_truncated")
                    remainingInput -= read
                    val output = cipher.update(buffer, 0, read)
                    // update may return nothing for some chunks, so progress advances only on
                    // actual output.
                    if (output != null && output.isNotEmpty()) {
                        target.output.write(output)
                        digest.update(output)
                        plainBytes += output.size
                        _state.value = _state.value.copy(bytesDone = plainBytes)
                    }
                }
                // The tag is checked here. A bad tag is reported as a SecurityException so the
                // sender receives gcm_authentication_failed.
                val finalOutput = try {
                    cipher.doFinal()
                } catch (error: AEADBadTagException) {
                    throw SecurityException("gcm_authentication_failed", error)
                }
                if (finalOutput.isNotEmpty()) {
                    target.output.write(finalOutput)
                    digest.update(finalOutput)
                    plainBytes += finalOutput.size
                }
                target.output.flush()
                _state.value = _state.value.copy(status = MediaTransferStatus.VERIFYING, bytesDone = plainBytes)
                // Size and hash are checked after the tag, and both must equal what the signed
                // offer declared.
                require(plainBytes == sizeBytes) { "plain_size_mismatch" }
                val actualSha = digest.digest().toHex()
                require(actualSha == sha256) { "sha256_mismatch" }

                // commit 和插入 inbox 放进同一把锁里，原子完成。
                val item = synchronized(inboxRepository) {
                    // When the same source has already delivered identical bytes (same size and
                    // hash), the staged copy is discarded and the existing item is reused. Its
                    // name and type are updated if they differ.
                    val existing = inboxRepository.findEquivalentCompletedMedia(sourceDeviceId, sizeBytes, sha256)
                    if (existing != null) {
                        target.abort()
                        staged = null
                        if (existing.mimeType == mimeType && existing.displayName == displayName) {
                            existing
                        } else {
                            inboxRepository.updateMediaDescriptor(existing.mediaId, displayName, mimeType)
                                ?: existing
                        }
                    } else {
                        val committedUri = target.commit()
                        staged = null
                        val completedItem = InboxMediaItem(
                            mediaId = requestId, mediaUri = committedUri.toString(), displayName = displayName,
                            mimeType = mimeType, sourceDeviceId = sourceDeviceId, sizeBytes = sizeBytes,
                            sha256 = sha256, receivedAtEpochMillis = System.currentTimeMillis()
                        )
                        // If the inbox insert fails, the committed file is deleted so no orphan
                        // remains, and the error is rethrown to the outer catch.
                        try { inboxRepository.add(completedItem) }
                        catch (error: Exception) {
                            storage.deleteStoredMedia(committedUri)
                            throw error
                        }
                        completedItem
                    }
                }
                staged = null
                // The origin link is recorded for both new and deduplicated items.
                originSourceKey?.let { inboxRepository.linkOrigin(item.mediaId, sourceDeviceId, it) }
                synchronized(seenRequestIds) {
                    seenRequestIds.add(requestId)
                    // Drops the oldest ids until at most 512 remain. For example, the 513th id
                    // evicts the first one.
                    while (seenRequestIds.size > MAX_REPLAY_CACHE) { seenRequestIds.iterator().run { if (hasNext()) { next(); remove() } } }
                }

                // On a duplicate, the ACK carries the existing item's mediaId, not this requestId.
                val ackCanonical = TransferCanonical.ack(requestId, sizeBytes, sha256, item.mediaId)
                val ackSignature = TrustedRequestAuth.sign(trust, ackCanonical.toByteArray(StandardCharsets.UTF_8))
                TransferWire.writeLine(outputStream, "$ackCanonical|${TransferWire.b64(ackSignature)}")
                _state.value = _state.value.copy(
                    status = MediaTransferStatus.SUCCESS,
                    bytesDone = sizeBytes,
                    totalBytes = sizeBytes,
                    message = "received_and_verified",
                    lastReceivedItem = item,
                    inboxItems = inboxRepository.listRecent()
                )
            } catch (error: Exception) {
                // Discards the staging only if it was never committed. The ERROR line carries the
                // message in base64, which the sender decodes with decodeRemoteError. The write is
                // wrapped because the socket may already be broken.
                staged?.abort()
                runCatching {
                    TransferWire.writeLine(
                        socket.getOutputStream(),
                        "ERROR|1|${TransferWire.b64Text(error.message ?: error.javaClass.simpleName)}"
                    )
                }
                setError("receive_failed:${error.javaClass.simpleName}:${error.message ?: "unknown"}")
            }
        }
    }

    /**
     * Throws on any failure, and its callers turn that into ERROR state. The source is fully read
     * and hashed before connecting, then read again while sending.
     */
    private fun sendPhotoInternal(
        frame: DiscoveredFrame,
        uri: Uri,
        sourceKey: String? = null,
        onProgress: ((Long, Long) -> Unit)? = null
    ) {
        val frameDeviceId = frame.deviceId ?: throw IllegalStateException("frame_device_id_missing")
        val trust = trustStore.loadTrustSecret(frameDeviceId)
            ?: throw SecurityException("frame_not_trusted")
        // Falls back to the same fixed port the receiver binds.
        val port = frame.mediaPort ?: 42178
        val host = frame.hostAddress ?: throw IllegalStateException("frame_host_missing")
        _state.value = _state.value.copy(status = MediaTransferStatus.PREPARING, peerDeviceId = frameDeviceId, bytesDone = 0L, message = null)
        val source = prepareSource(uri)
        // An invalid source key is silently dropped here, whereas the receiver rejects a malformed
        // one.
        val originSourceKey = sourceKey?.trim()?.takeIf { it.matches(Regex("[0-9a-f]{64}")) }?.lowercase()
        _state.value = _state.value.copy(displayName = source.displayName, totalBytes = source.sizeBytes)
        onProgress?.invoke(0L, source.sizeBytes)
        val requestId = UUID.randomUUID().toString()
        val createdAt = System.currentTimeMillis()
        val nonce = ByteArray(16).also(secureRandom::nextBytes).let(TransferWire::b64)
        val mimeB64 = TransferWire.b64Text(source.mimeType)
        val displayNameB64 = TransferWire.b64Text(source.displayName)
        val originSourceKeyB64 = originSourceKey?.let(TransferWire::b64Text)
        val offerCanonical = TransferCanonical.offer(
            requestId, localDeviceId, createdAt, source.sizeBytes, source.sha256,
            mimeB64, displayNameB64, nonce, originSourceKeyB64
        )
        // The offer is signed before connecting, so the socket is only held open for the exchange
        // itself.
        val offerSignature = TrustedRequestAuth.sign(trust, offerCanonical.toByteArray(StandardCharsets.UTF_8))
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 8_000)
            socket.soTimeout = 60_000 // InputStream.read.
            socket.tcpNoDelay = true
            val inputStream = socket.getInputStream()
            val out = socket.getOutputStream()
            _state.value = _state.value.copy(status = MediaTransferStatus.AUTHENTICATING)
            TransferWire.writeLine(out, "$offerCanonical|${TransferWire.b64(offerSignature)}")
            val readyLine = TransferWire.readLine(inputStream)
            // A receiver that rejects the offer replies with an ERROR line instead of READY.
            if (readyLine.startsWith("ERROR|")) throw IllegalStateException(decodeRemoteError(readyLine))
            val ready = readyLine.split('|')
            // The echoed sender nonce ties this reply to this offer.
            require(
                ready.size == 6 &&
                    ready[0] == "READY" &&
                    ready[1].toIntOrNull() == 1 &&
                    ready[2] == requestId &&
                    ready[3] == nonce
            ) { "invalid_ready" }
            val frameNonce = ready[4]
            val frameSignature = TransferWire.unb64(ready[5])
            val readyCanonical = TransferCanonical.ready(requestId, nonce, frameNonce)
            require(TrustedRequestAuth.verify(trust, readyCanonical.toByteArray(StandardCharsets.UTF_8), frameSignature)) {
                "frame_authentication_failed"
            }

            // Derived from the same four inputs the receiver uses, so both sides arrive at the
            // same key.
            val transferKey = MediaTransferCrypto.deriveTransferKey(trust, requestId, nonce, frameNonce)
            // A random 12-byte IV, which is the only size the receiver accepts.
            val iv = ByteArray(12).also(secureRandom::nextBytes)
            val aad = dataAad(requestId, localDeviceId, source.sizeBytes, source.sha256)
            val cipher = MediaTransferCrypto.encryptCipher(transferKey, iv, aad)
            val remainingCipher = source.sizeBytes + 16L // AES-GCM tag.
            TransferWire.writeLine(out, listOf("DATA", "1", requestId, TransferWire.b64(iv), remainingCipher.toString()).joinToString("|"))
            _state.value = _state.value.copy(status = MediaTransferStatus.SENDING, bytesDone = 0L)
            // The source is reopened after hashing, so its content may have changed. A length
            // change is caught below, and a content change fails the receiver's hash check.
            val input = appContext.contentResolver.openInputStream(uri) ?: throw IllegalStateException("source_open_failed")
            val buffer = ByteArray(BUFFER_SIZE)
            var sentPlain = 0L
            input.use {
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    val encrypted = cipher.update(buffer, 0, read)
                    if (encrypted != null && encrypted.isNotEmpty()) out.write(encrypted)
                    sentPlain += read
                    // Progress counts plaintext bytes read, not bytes written to the socket.
                    _state.value = _state.value.copy(bytesDone = sentPlain)
                    onProgress?.invoke(sentPlain, source.sizeBytes)
                }
            }
            // Checked before doFinal, so no tag is sent. The socket then closes and the receiver
            // rejects the transfer.
            require(sentPlain == source.sizeBytes) { "source_changed_during_send" }
            // doFinal emits the remaining ciphertext plus the 16-byte tag.
            val finalEncrypted = cipher.doFinal()
            if (finalEncrypted.isNotEmpty()) out.write(finalEncrypted)
            out.flush()
            onProgress?.invoke(source.sizeBytes, source.sizeBytes)

            // Expected layout: ACK|1|requestId|size|sha256|mediaId|signature.
            val ackLine = TransferWire.readLine(inputStream)
            if (ackLine.startsWith("ERROR|")) throw IllegalStateException(decodeRemoteError(ackLine))
            val ack = ackLine.split('|')
            require(
                ack.size == 7 &&
                    ack[0] == "ACK" &&
                    ack[1].toIntOrNull() == 1 &&
                    ack[2] == requestId
            ) { "invalid_ack" }
            val ackSize = ack[3].toLong()
            val ackSha = ack[4]
            val ackMediaId = ack[5]
            val ackSignature = TransferWire.unb64(ack[6])
            val ackCanonical = TransferCanonical.ack(requestId, ackSize, ackSha, ackMediaId)
            require(TrustedRequestAuth.verify(trust, ackCanonical.toByteArray(StandardCharsets.UTF_8), ackSignature)) {
                "invalid_ack_signature"
            }
            // The receiver's reported size and hash are compared only after its signature has been
            // verified.
            require(ackSize == source.sizeBytes && ackSha == source.sha256) { "ack_verification_mismatch" }
            _state.value = _state.value.copy(status = MediaTransferStatus.SUCCESS, bytesDone = source.sizeBytes, totalBytes = source.sizeBytes, message = "transferred_and_verified")
        }
    }

    private data class PreparedSource(val displayName: String, val mimeType: String, val sizeBytes: Long, val sha256: String)

    /**
     * Reads the whole stream once to get its size and hash. The resolver's type is used only if it
     * is image or video; otherwise the type comes from the file extension. Without a name, the
     * display name falls back to "video" or "photo".
     */
    private fun prepareSource(uri: Uri): PreparedSource {
        val resolverMime = appContext.contentResolver.getType(uri)
        val mimeType = resolverMime?.takeIf { it.startsWith("image/") || it.startsWith("video/") } ?: inferMediaMimeType(uri)
        val displayName = queryDisplayName(uri) ?: if (mimeType.startsWith("video/")) "video" else "photo"
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        appContext.contentResolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read == 0) continue
                digest.update(buffer, 0, read)
                total += read
                // Stops reading as soon as the limit is exceeded, without reading the rest.
                require(total <= MAX_PHOTO_BYTES) { "media_too_large" }
            }
        } ?: throw IllegalStateException("source_open_failed")
        /**
         * Matches the receiver's lower bound of one byte.
         */
        require(total > 0L) { "empty_media" }
        return PreparedSource(displayName.take(200), mimeType, total, digest.digest().toHex())
    }

    /**
     * Names are lowercased first, so "clip.MOV" maps to video/quicktime. An unknown or missing
     * name falls back to image/jpeg.
     */
    private fun inferMediaMimeType(uri: Uri): String {
        val candidate = queryDisplayName(uri)
        val name = candidate.orEmpty().lowercase()
        return when {
            name.endsWith(".mp4") -> "video/mp4"
            name.endsWith(".mov") -> "video/quicktime"
            name.endsWith(".m4v") -> "video/x-m4v"
            name.endsWith(".3gp") -> "video/3gpp"
            name.endsWith(".webm") -> "video/webm"
            name.endsWith(".hevc") -> "video/hevc"
            name.endsWith(".heif") -> "image/heif"
            name.endsWith(".heic") -> "image/heic"
            name.endsWith(".png") -> "image/png"
            name.endsWith(".webp") -> "image/webp"
            else -> "image/jpeg"
        }
    }

    /**
     * Returns null when the query yields no row or no name column. The cursor is closed even if
     * the query throws.
     */
    private fun queryDisplayName(uri: Uri): String? {
        var cursor: Cursor? = null
        return try {
            cursor = appContext.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0) cursor.getString(index) else null
            } else null
        } finally {
            cursor?.close()
        }
    }

    /**
     * Expects ERROR|1|messageB64. It returns remote_error when there are fewer than three fields
     * or the message cannot be decoded.
     */
    private fun decodeRemoteError(line: String): String {
        val parts = line.split('|')
        return if (parts.size >= 3) runCatching { TransferWire.unb64Text(parts[2]) }.getOrDefault("remote_error") else "remote_error"
    }

    /**
     * The sender passes its own id and the receiver passes the id from the offer. Both name the
     * same device, so the AAD bytes match.
     */
    private fun dataAad(requestId: String, sourceDeviceId: String, sizeBytes: Long, sha256: String): ByteArray {
        return listOf("BPF-MEDIA-DATA-V1", requestId, sourceDeviceId, sizeBytes.toString(), sha256)
            .joinToString("|")
            .toByteArray(StandardCharsets.UTF_8)
    }

    /**
     * Keeps every other field, including progress and the peer.
     */
    private fun setError(message: String) {
        _state.value = _state.value.copy(status = MediaTransferStatus.ERROR, message = message)
    }

    /**
     * Writes two lowercase hex digits per byte, so a byte of -1 becomes "ff". The lowercase output
     * matches the lowercased sha256 comparison.
     */
    private fun ByteArray.toHex(): String = joinToString(separator = "") { "%02x".format(it.toInt() and 0xFF) }

    companion object {
        /**
         * 250 MiB, which is 262,144,000 bytes.
         */
        private const val MAX_PHOTO_BYTES = 250L * 1024 * 1024
        /**
         * Five minutes, which is 300,000 ms.
         */
        private const val MAX_CLOCK_SKEW_MS = 5 * 60_000L
        private const val BUFFER_SIZE = 64 * 1024
        private const val MAX_REPLAY_CACHE = 512
    }
}
