/*
 * Derives pairing material from two hellos. derive takes the local key pair, the local hello and
 * the remote hello, and combines an ECDH shared secret with a length-prefixed transcript hash.
 * From these it produces a trust secret and a six-digit comparison code. The transcript orders the
 * hellos by device id, so either peer computes identical values whichever hello it passes as
 * local. Key generation and nonces draw from one shared SecureRandom.
 */
package com.example.bestphotoframe.foundation.pairing

import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.KeyAgreement

object PairingCrypto {
    private val secureRandom = SecureRandom()

    fun generateEphemeralKeyPair(): KeyPair {
        return KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"), secureRandom)
        }.generateKeyPair()
    }

    fun randomNonce(): ByteArray {
        return ByteArray(16).also(secureRandom::nextBytes)
    }

    fun derive(
        localKeyPair: KeyPair,
        localHello: PairingHello,
        remoteHello: PairingHello,
    ): PairingDerivedSecret {
        // Distinct ids are required because the transcript sorts by device id. With equal ids, the
        // order, and so the result, would depend on which side is local.
        require(localHello.deviceId != remoteHello.deviceId) { "Pairing peer must have a different device id" }
        // Each require throws IllegalArgumentException with its message. Because the sessions must
        // match, checking only the local one for blankness covers both.
        require(localHello.sessionId == remoteHello.sessionId) { "pairing_session_mismatch" }
        require(localHello.sessionId.isNotBlank()) { "pairing_session_missing" }
        val remotePublicKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(remoteHello.publicKeyBytes))
        // ECDH of the local private key with the remote public key yields the same shared secret
        // on both peers.
        val sharedSecret = KeyAgreement.getInstance("ECDH").run {
            init(localKeyPair.private)
            doPhase(remotePublicKey, true)
            generateSecret()
        }
        val transcriptHash = transcriptHash(localHello, remoteHello)
        // The different labels keep the trust secret and the code input independent, even though
        // both hash the same secret and transcript.
        val trustSecret = sha256("BPF-TRUST-V2".toByteArray(Charsets.UTF_8), sharedSecret, transcriptHash)
        val sasSecret = sha256("BPF-SAS-V2".toByteArray(Charsets.UTF_8), sharedSecret, transcriptHash)
        // Reads the first four hash bytes as an unsigned big-endian number, then takes it mod
        // 1,000,000. For example, bytes 00 00 03 E8 give 1000, which is padded to "001000".
        val sasCode = ((sasSecret[0].toInt() and 0xff).toLong() shl 24 or
            ((sasSecret[1].toInt() and 0xff).toLong() shl 16) or
            ((sasSecret[2].toInt() and 0xff).toLong() shl 8) or
            (sasSecret[3].toInt() and 0xff).toLong()) % 1_000_000L
        return PairingDerivedSecret(
            trustSecret = trustSecret,
            sasCode = sasCode.toString().padStart(6, '0'),
            transcriptHashHex = transcriptHash.toHex(),
        )
    }

    private fun transcriptHash(first: PairingHello, second: PairingHello): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update("BPF-PAIR-TRANSCRIPT-V2".toByteArray(Charsets.UTF_8))
        digest.updateField(first.sessionId.toByteArray(Charsets.UTF_8))
        // Only the first hello's session id is written, since derive already required both session
        // ids to match.
        listOf(first, second).sortedBy { hello -> hello.deviceId }.forEach { hello ->
            digest.updateField(hello.deviceId.toByteArray(Charsets.UTF_8))
            digest.updateField(hello.deviceType.name.toByteArray(Charsets.UTF_8))
            digest.updateField(hello.publicKeyBytes)
            digest.updateField(hello.nonce)
        }
        return digest.digest()
    }

    /**
     * Each field is preceded by its 4-byte big-endian length, so "ab"+"c" and "a"+"bc" hash
     * differently.
     */
    private fun MessageDigest.updateField(bytes: ByteArray) {
        update(ByteBuffer.allocate(4).putInt(bytes.size).array())
        update(bytes)
    }

    /**
     * Hashes the parts concatenated with no separators or lengths.
     */
    private fun sha256(vararg parts: ByteArray): ByteArray {
        return MessageDigest.getInstance("SHA-256").run {
            parts.forEach(::update)
            digest()
        }
    }

    private fun ByteArray.toHex(): String = joinToString("") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}
