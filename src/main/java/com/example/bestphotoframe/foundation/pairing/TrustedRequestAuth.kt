/*
 * Signs payloads with HMAC-SHA256 under a shared trust secret, and verifies a received signature
 * by recomputing it over the same payload.
 */
package com.example.bestphotoframe.foundation.pairing

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object TrustedRequestAuth {
    fun sign(
        trustSecret: ByteArray,
        payload: ByteArray
    ): ByteArray {
        // A fresh Mac per call keeps the object stateless between calls.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(trustSecret, "HmacSHA256"))
        return mac.doFinal(payload)
    }

    fun verify(
        trustSecret: ByteArray,
        payload: ByteArray,
        expectedSignature: ByteArray
    ): Boolean {
        val actualSignature = sign(
            trustSecret = trustSecret,
            payload = payload
        )
        // MessageDigest.isEqual returns false on any length mismatch, and its timing does not
        // depend on which byte differs.
        return MessageDigest.isEqual(
            actualSignature,
            expectedSignature
        )
    }
}
