/*
 * Maps a retry attempt number to a backoff delay taken from a fixed table of growing delays.
 */
package com.example.bestphotoframe.foundation.lan

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object LanDiscoveryRecoveryPolicy {
    private val retryDelaysMillis = longArrayOf(1_000L, 2_000L, 4_000L, 8_000L, 15_000L, 30_000L)

    fun delayMillis(attempt: Int): Long {
        // Attempts outside the table are clamped: -3 gives index 0 (1 s) and 10 gives index 5 (30
        // s), so delays never exceed 30 s.
        val index = attempt.coerceAtLeast(0).coerceAtMost(retryDelaysMillis.lastIndex)
        return retryDelaysMillis[index]
    }
}
