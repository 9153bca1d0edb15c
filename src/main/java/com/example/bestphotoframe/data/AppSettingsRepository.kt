/*
 * Keeps the device role in the shared preferences DataStore as its enum name; role re-emits on
 * every stored change, and setRole and clearRole write the same key.
 */
package com.example.bestphotoframe.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * App-level settings persisted with DataStore Preferences.
 */
class AppSettingsRepository(
    private val context: Context,
) {
    private val roleKey = stringPreferencesKey("device_role")

    /**
     * A missing key or a stored name that matches no DeviceRole constant both yield null rather
     * than throwing.
     */
    val role: Flow<DeviceRole?> = context.bestPhotoFrameDataStore.data.map { prefs ->
        prefs[roleKey]?.let { name ->
            runCatching { DeviceRole.valueOf(name) }.getOrNull()
        }
    }

    suspend fun setRole(role: DeviceRole) {
        context.bestPhotoFrameDataStore.edit { prefs ->
            prefs[roleKey] = role.name
        }
    }

    suspend fun clearRole() {
        context.bestPhotoFrameDataStore.edit { prefs ->
            prefs.remove(roleKey)
        }
    }
}
