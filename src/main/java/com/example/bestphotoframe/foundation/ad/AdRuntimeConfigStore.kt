/*
 * Persists ad settings in private SharedPreferences and rebuilds an AdRuntimeConfig from them on
 * every snapshot call. applyRemoteConfig writes provider, placement and timings; snapshot reads
 * them back, substituting defaults for missing keys and taking both DCloud ids from constants.
 * Validation happens on read, not on write, so out-of-range timings stay stored as given.
 */
package com.example.bestphotoframe.foundation.ad

import android.content.Context

class AdRuntimeConfigStore(
    context: Context,
) {
    /**
     * Uses the application context so the store never retains a caller's Activity.
     */
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun snapshot(): AdRuntimeConfig {
        // A stored name matching no enum constant makes valueOf throw; runCatching turns that into
        // the UNI_AD default.
        val provider = runCatching {
            AdProviderKind.valueOf(preferences.getString(KEY_PROVIDER, DEFAULT_PROVIDER.name) ?: DEFAULT_PROVIDER.name)
        }.getOrDefault(DEFAULT_PROVIDER)
        // Stored timings are clamped to fixed ranges on read
        return AdRuntimeConfig(
            provider = provider,
            dcloudAppId = DCLOUD_APP_ID,
            dcloudUnionId = DCLOUD_UNION_ID,
            placementId = preferences.getString(KEY_PLACEMENT_ID, DEFAULT_PLACEMENT_ID) ?: DEFAULT_PLACEMENT_ID,
            displayMillis = preferences.getLong(KEY_DISPLAY_MILLIS, DEFAULT_DISPLAY_MILLIS)
                .coerceIn(3_000L, 30_000L),
            loadTimeoutMillis = preferences.getLong(KEY_LOAD_TIMEOUT_MILLIS, DEFAULT_LOAD_TIMEOUT_MILLIS)
                .coerceIn(2_000L, 20_000L),
        )
    }

    fun applyRemoteConfig(
        provider: AdProviderKind,
        placementId: String,
        displayMillis: Long,
        loadTimeoutMillis: Long,
    ) {
        // apply() writes to disk in the background but updates memory at once, so an immediate
        // snapshot sees the new values. Only the placement id is trimmed; a stored 50000 display
        // time reads back as 30000.
        preferences.edit()
            .putString(KEY_PROVIDER, provider.name)
            .putString(KEY_PLACEMENT_ID, placementId.trim())
            .putLong(KEY_DISPLAY_MILLIS, displayMillis)
            .putLong(KEY_LOAD_TIMEOUT_MILLIS, loadTimeoutMillis)
            .apply()
    }

    companion object {
        private const val PREFS_NAME = "bpf_ad_runtime_config"
        private const val KEY_PROVIDER = "provider"
        private const val KEY_PLACEMENT_ID = "placement_id"
        private const val KEY_DISPLAY_MILLIS = "display_millis"
        private const val KEY_LOAD_TIMEOUT_MILLIS = "load_timeout_millis"
        private const val DCLOUD_APP_ID = "YOUR_DCLOUD_APP_ID"
        private const val DCLOUD_UNION_ID = "YOUR_DCLOUD_UNION_ID"
        private const val DEFAULT_PLACEMENT_ID = "YOUR_PLACEMENT_ID"
        private const val DEFAULT_DISPLAY_MILLIS = 8_000L
        private const val DEFAULT_LOAD_TIMEOUT_MILLIS = 7_000L
        private val DEFAULT_PROVIDER = AdProviderKind.UNI_AD
    }
}
