package com.example.bestphotoframe.ui.phone

import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.catalog.RemoteFrameAlbum
import com.example.bestphotoframe.foundation.catalog.RemoteFramePlaybackSource
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFlag1(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag2(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag4(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag5(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readAlbum7(state: MutableState<RemoteFrameAlbum?>): RemoteFrameAlbum? = state.value

private fun readText10(state: MutableState<String>): String = state.value

private fun readText13(state: MutableState<String>): String = state.value

private fun readAlbum16(state: MutableState<RemoteFrameAlbum?>): RemoteFrameAlbum? = state.value

private fun readFlag19(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag20(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag22(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag23(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Starts a playback-source change unless one is already running; the result is
// reported through onPlaybackChanged or the failed flag.
private fun CoroutineScope.setPlaybackSource(
    inFlight: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    frameCatalogClient: PhoneFrameCatalogClient,
    frame: DiscoveredFrame,
    onPlaybackChanged: (RemoteFramePlaybackSource) -> Unit,
    albumId: String,
) {
    // Checked and set before launching, so a second call made before the coroutine runs returns
    // here instead of sending a duplicate request.
    if (readFlag19(inFlight)) return
    writeFlag20(inFlight, true)
    // Clears a failure left by an earlier attempt so the flag reflects only this request.
    writeFlag23(failed, false)
    launch {
        frameCatalogClient.setPlaybackSource(frame, albumId).onSuccess { onPlaybackChanged(it) }
            .onFailure { writeFlag23(failed, true) }
        // Reached after either Result branch, so the next call can proceed whether this one
        // succeeded or failed.
        writeFlag20(inFlight, false)
    }
}
