/*
 * Stores the interstitial ad policy in private shared preferences and reads it back as a
 * CommercialAdPolicy. applyRemotePolicy writes all three values in one edit, and snapshot reads
 * them fresh on each call, using defaults for missing keys. Both paths raise the media interval to
 * at least 2 and the minimum interval to at least 0.
 */
package com.example.bestphotoframe.foundation.commercial

import android.content.Context
import android.content.SharedPreferences
import kotlin.ranges.coerceAtLeast

class CommercialAdPolicyStore(context: Context) {
    /**
     * Uses the application context so the store does not hold on to a shorter-lived context.
     */
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Clamping again on read means a stored media interval of 1 still comes back as 2.
     */
    fun snapshot(): CommercialAdPolicy = CommercialAdPolicy(
        enabled = preferences.getBoolean(KEY_ENABLED, DEFAULT_ENABLED),
        mediaInterval = preferences.getInt(KEY_MEDIA_INTERVAL, DEFAULT_MEDIA_INTERVAL).coerceAtLeast(2),
        minimumIntervalMillis = preferences.getLong(KEY_MINIMUM_INTERVAL_MILLIS, DEFAULT_MINIMUM_INTERVAL_MILLIS)
            .coerceAtLeast(0L),
    )

    fun applyRemotePolicy(
        enabled: Boolean,
        mediaInterval: Int,
        minimumIntervalMillis: Long,
    ) {
        // apply() updates memory at once, so a following snapshot sees the new values before the
        // disk write ends.
        preferences.edit()
            .putBoolean(KEY_ENABLED, enabled)
            .putInt(KEY_MEDIA_INTERVAL, mediaInterval.coerceAtLeast(2))
            .putLong(KEY_MINIMUM_INTERVAL_MILLIS, minimumIntervalMillis.coerceAtLeast(0L))
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "bpf_commercial_ad_policy"
        private const val KEY_ENABLED = "interstitial_enabled"
        private const val KEY_MEDIA_INTERVAL = "interstitial_media_interval"
        private const val KEY_MINIMUM_INTERVAL_MILLIS = "interstitial_minimum_interval_millis"
        private const val DEFAULT_ENABLED = true
        private const val DEFAULT_MEDIA_INTERVAL = 6
        /**
         * 30 seconds.
         */
        private const val DEFAULT_MINIMUM_INTERVAL_MILLIS = 30L * 1_000L
    }
}
