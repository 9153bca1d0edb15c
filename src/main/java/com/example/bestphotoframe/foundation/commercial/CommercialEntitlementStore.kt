/*
 * Keeps the entitlement in private SharedPreferences as two booleans: whether the server status is
 * known, and the lifetime ad-free flag. Reads map them to the three-state enum. Writes commit
 * synchronously, throw if the commit fails, and bump the event counter only when the derived state
 * changes. Construction first deletes keys left by older layouts.
 */
package com.example.bestphotoframe.foundation.commercial

import android.content.Context
import android.content.SharedPreferences

/**
 * Stores a local cached copy of the device's ad entitlement state as last
 * reported to [cacheAuthoritativeStatus].
 */
class CommercialEntitlementStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    init {
        migrateLegacyFamilyEntitlements()
    }

    fun state(): DeviceAdEntitlementState {
        // Before the first authoritative write the ad-free flag is ignored and the state stays
        // UNKNOWN.
        if (!preferences.getBoolean(KEY_SERVER_STATUS_KNOWN, false)) {
            return DeviceAdEntitlementState.UNKNOWN
        }
        return if (preferences.getBoolean(KEY_AD_FREE_LIFETIME, false)) {
            DeviceAdEntitlementState.AD_FREE
        } else {
            DeviceAdEntitlementState.FREE_WITH_ADS
        }
    }

    val isAdFree: Boolean
        get() = state() == DeviceAdEntitlementState.AD_FREE

    fun cacheAuthoritativeStatus(adFreeLifetime: Boolean) {
        // The prior state is captured so that only real changes signal, e.g. UNKNOWN to
        // FREE_WITH_ADS bumps, but a repeated FREE_WITH_ADS does not.
        val oldState = state()
        val committed = preferences.edit()
            .putBoolean(KEY_SERVER_STATUS_KNOWN, true)
            .putBoolean(KEY_AD_FREE_LIFETIME, adFreeLifetime)
            .commit()
        // The thrown IllegalStateException becomes a failed Result in the repository's
        // runCatching.
        check(committed) { "commercial_entitlement_cache_write_failed" }
        if (state() != oldState) {
            CommercialEntitlementEvents.bump()
        }
    }

    // Drops entitlement keys written by older storage layouts.
    private fun migrateLegacyFamilyEntitlements() {
        // Current keys match neither the exact legacy key nor the family prefix, so they survive.
        val legacyKeys = preferences.all.keys.filter { key ->
            key == LEGACY_KEY_AD_FREE || key.startsWith(LEGACY_FAMILY_PREFIX)
        }
        // With nothing to remove, startup costs only a read.
        if (legacyKeys.isEmpty()) return
        val editor = preferences.edit()
        legacyKeys.forEach { key -> editor.remove(key) }
        editor.commit()
    }

    companion object {
        private const val PREFS_NAME = "bpf_commercial_entitlement"
        private const val KEY_SERVER_STATUS_KNOWN = "device_server_status_known"
        private const val KEY_AD_FREE_LIFETIME = "device_ad_free_lifetime"
        private const val LEGACY_KEY_AD_FREE = "ad_free"
        private const val LEGACY_FAMILY_PREFIX = "family_ad_free_"
    }
}
