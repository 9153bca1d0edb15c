/*
 * Ties a preference-change listener to a Compose DisposableEffect, so that the listener is
 * unregistered from the playback selection store when the effect leaves composition or restarts.
 */
package com.example.bestphotoframe.ui.frame

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import com.example.bestphotoframe.foundation.organization.FramePlaybackSelectionStore

internal class PlaybackListenerDisposable(
    private val playbackSelectionStore: FramePlaybackSelectionStore,
    private val listener: SharedPreferences.OnSharedPreferenceChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        playbackSelectionStore.unregisterListener(listener)
    }
}
