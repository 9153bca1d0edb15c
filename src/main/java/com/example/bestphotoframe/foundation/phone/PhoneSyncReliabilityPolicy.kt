/*
 * Timing and retry limits for phone sync, plus a backoff lookup for each no-progress attempt.
 */
package com.example.bestphotoframe.foundation.phone

import kotlin.ranges.coerceIn

object PhoneSyncReliabilityPolicy {
    const val FRAME_DISCOVERY_POLL_MS: Long = 2_000L
    const val BATCH_STATE_POLL_MS: Long = 100L
    const val UI_PROGRESS_REFRESH_MS: Long = 100L
    const val NO_PROGRESS_RETRY_LIMIT: Int = 3
    const val INTERNAL_CHUNK_MAX: Int = 100

    val retryDelaysMs: List<Long> = listOf(2_000L, 5_000L, 15_000L)

    fun retryDelayMs(noProgressAttempt: Int): Long {
        // Attempt is 1-based and clamped to the list: 1 gives 2000, 0 gives 2000, and 7 gives
        // 15000.
        return retryDelaysMs[(noProgressAttempt - 1).coerceIn(0, retryDelaysMs.lastIndex)]
    }
}
