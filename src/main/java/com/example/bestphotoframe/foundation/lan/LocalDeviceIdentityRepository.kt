/*
 * Keeps one device identifier for this install in private shared preferences. It makes a random
 * UUID on the first call and returns that stored value on later calls.
 */
package com.example.bestphotoframe.foundation.lan

import android.content.Context
import java.util.UUID

class LocalDeviceIdentityRepository(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun getOrCreateDeviceId(): String {
        val existing = preferences.getString(KEY_DEVICE_ID, null)
        // A stored value that is blank is treated as missing, so it gets replaced with a new UUID.
        if (!existing.isNullOrBlank()) {
            return existing
        }

        val generated = UUID.randomUUID().toString()
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so the returned id can be used right away.
        preferences.edit().putString(KEY_DEVICE_ID, generated).apply()
        return generated
    }

    companion object {
        private const val PREFERENCES_NAME = "bpf_local_device_identity"
        private const val KEY_DEVICE_ID = "device_id"
    }
}
