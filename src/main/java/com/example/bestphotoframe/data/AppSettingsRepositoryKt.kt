/*
 * Provides one preferences DataStore, reachable from any Context, that AppSettingsRepository reads
 * and edits.
 */
package com.example.bestphotoframe.data

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

internal val Context.bestPhotoFrameDataStore by preferencesDataStore(
    name = "best_photo_frame_settings",
)
