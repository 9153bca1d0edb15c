/*
 * Sets the pairing session lifetime and decides whether a session may finish, using
 * elapsed-realtime millisecond values.
 */
package com.example.bestphotoframe.foundation.pairing

import java.util.UUID

object PairingSecurityPolicy {
    const val SESSION_TTL_MS: Long = 120_000L

    fun newSessionId(): String = UUID.randomUUID().toString()

    fun canCompletePairing(
        startedAtElapsedRealtime: Long,
        nowElapsedRealtime: Long,
        localConfirmedAtElapsedRealtime: Long?,
        remoteConfirmedAtElapsedRealtime: Long?,
    ): Boolean {
        val expireAtElapsedRealtime = startedAtElapsedRealtime + SESSION_TTL_MS
        // A missing confirmation from either side returns false before expiry is checked.
        val localConfirmedAt = localConfirmedAtElapsedRealtime ?: return false
        val remoteConfirmedAt = remoteConfirmedAtElapsedRealtime ?: return false
        // The session must still be open now, and each confirmation must fall in [start, start +
        // TTL).
        if (isExpired(startedAtElapsedRealtime, nowElapsedRealtime)) return false
        // Both confirmations must fall inside the session window.
        return localConfirmedAt in startedAtElapsedRealtime until expireAtElapsedRealtime &&
            remoteConfirmedAt in startedAtElapsedRealtime until expireAtElapsedRealtime
    }

    fun isExpired(startedAtElapsedRealtime: Long, nowElapsedRealtime: Long): Boolean {
        // With a start of 1,000 and a now of 121,000, the difference equals the TTL, so the
        // session already counts as expired.
        return nowElapsedRealtime - startedAtElapsedRealtime >= SESSION_TTL_MS
    }
}
