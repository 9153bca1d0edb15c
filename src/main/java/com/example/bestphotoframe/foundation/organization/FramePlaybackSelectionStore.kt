/*
 * Persists the active album id and the playback media mode in a private SharedPreferences file.
 * Getters normalize what they read: a blank album id reads as null, and an unknown or missing mode
 * reads as MIXED. Setters commit synchronously, throw IllegalStateException if the write fails,
 * and only then ask FrameStorageMirror to refresh. Callers can register change listeners and use
 * the public key constants to tell which value changed.
 */
package com.example.bestphotoframe.foundation.organization

import android.content.Context
import android.content.SharedPreferences
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror

class FramePlaybackSelectionStore(context: Context) {
    /**
     * Keeping the application context instead of the passed one stops this store from holding an
     * Activity alive.
     */
    private val appContext = context.applicationContext
    private val preferences =
        appContext.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE,
        )

    /**
     * Whitespace-only values count as no selection, so "  " returns null.
     */
    fun getActiveAlbumId(): String? =
            preferences.getString(KEY_ACTIVE_ALBUM_ID, null)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }

    fun setActiveAlbumId(value: String?) {
            // Uses the same normalization as the getter, so a blank argument removes the key
            // rather than storing it.
            val normalized = value?.trim()?.takeIf { it.isNotEmpty() }
            val committed =
                preferences
                    .edit()
                    .apply {
                        if (normalized == null) {
                            remove(KEY_ACTIVE_ALBUM_ID)
                        } else {
                            putString(KEY_ACTIVE_ALBUM_ID, normalized)
                        }
                    }.commit()
            // A false result from commit() becomes an exception here, so the refresh below runs
            // only after a successful write.
            check(committed) { "frame_playback_selection_persist_failed" }
            FrameStorageMirror.requestRefresh(appContext)
        }

    fun getPlaybackMediaMode(): FramePlaybackMediaMode {
            val rawValue =
                preferences
                    .getString(KEY_PLAYBACK_MEDIA_MODE, null)
                    ?.trim()
                    .orEmpty()
            // Matching is exact on the enum name after trimming, so "photo_only" or a missing key
            // yields MIXED.
            return FramePlaybackMediaMode.entries.firstOrNull { it.name == rawValue }
                ?: FramePlaybackMediaMode.MIXED
        }

    fun setPlaybackMediaMode(value: FramePlaybackMediaMode) {
            val committed =
                preferences
                    .edit()
                    .putString(KEY_PLAYBACK_MEDIA_MODE, value.name)
                    .commit()
            check(committed) { "frame_playback_media_mode_persist_failed" }
            FrameStorageMirror.requestRefresh(appContext)
        }

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold its own reference.
     */
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    companion object {
        private const val PREFS_NAME = "bpf_frame_playback_selection"
        const val KEY_ACTIVE_ALBUM_ID = "active_album_id"
        const val KEY_PLAYBACK_MEDIA_MODE = "playback_media_mode"
    }
}
