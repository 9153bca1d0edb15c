/*
 * Derives a transfer key for each request by signing a labelled string of the request ID and both
 * nonces with the trust secret. It also builds AES-GCM ciphers for each direction, with a 128-bit
 * tag and the given additional authenticated data.
 */
package com.example.bestphotoframe.foundation.transfer

import com.example.bestphotoframe.foundation.pairing.TrustedRequestAuth
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object MediaTransferCrypto {
    const val GCM_IV_BYTES = 12
    const val GCM_TAG_BYTES = 16L

    fun deriveTransferKey(
        trustSecret: ByteArray,
        requestId: String,
        clientNonceB64: String,
        serverNonceB64: String,
    ): ByteArray = TrustedRequestAuth.sign(
        trustSecret,
        listOf("BPF-MEDIA-KEY-V1", requestId, clientNonceB64, serverNonceB64)
            .joinToString("|")
            .toByteArray(Charsets.UTF_8),
    )

    fun encryptCipher(keyBytes: ByteArray, iv: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
            // The AAD is set before any data passes through the cipher. If the AAD, IV, key or tag
            // differ, decryption fails at the final step.
            updateAAD(aad)
        }

    fun decryptCipher(keyBytes: ByteArray, iv: ByteArray, aad: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, iv))
            updateAAD(aad)
        }
}
