/*
 * Persists a non-negative content reset generation and the epoch-millis time of the last reset in
 * private shared preferences. Every method is synchronized on the instance. Writes use commit and
 * throw when the write is not committed.
 */
package com.example.bestphotoframe.foundation.reset

import android.content.Context

class FrameContentResetStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun generation(): Long = preferences.getLong(KEY_GENERATION, 0L).coerceAtLeast(0L)

    @Synchronized
    fun lastResetAtEpochMillis(): Long = preferences.getLong(KEY_LAST_RESET_AT, 0L)
        .coerceAtLeast(0L)

    /**
     * Writes both values back in one commit and clamps negatives to zero, which lets the manager
     * undo advance after a failed verification.
     */
    @Synchronized
    fun restore(generation: Long, lastResetAtEpochMillis: Long) {
        val committed = preferences.edit()
            .putLong(KEY_GENERATION, generation.coerceAtLeast(0L))
            .putLong(KEY_LAST_RESET_AT, lastResetAtEpochMillis.coerceAtLeast(0L))
            .commit()
        if (!committed) {
            error("frame_content_reset_generation_restore_failed")
        }
    }

    @Synchronized
    fun advance(): Long {
        // A missing value of 0 becomes 1. If the stored value is Long.MAX_VALUE, the addition
        // wraps negative and is coerced back to 1.
        val next = (generation() + 1L).coerceAtLeast(1L)
        val committed = preferences.edit()
            .putLong(KEY_GENERATION, next)
            .putLong(KEY_LAST_RESET_AT, System.currentTimeMillis())
            .commit()
        if (!committed) {
            error("frame_content_reset_generation_persist_failed")
        }
        return next
    }

    companion object {
        private const val PREFS_NAME = "bpf_frame_content_reset"
        private const val KEY_GENERATION = "generation"
        private const val KEY_LAST_RESET_AT = "last_reset_at_epoch_millis"
    }
}
