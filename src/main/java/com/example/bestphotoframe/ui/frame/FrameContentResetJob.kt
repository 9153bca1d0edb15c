/*
 * Clears all frame content once, pausing the shared runtime coordinator around the IO-bound clear
 * and resuming it afterwards. The outcome reaches the UI through Compose state: success stores the
 * result, selects every album and requests a refresh, failure sets a flag, and the in-flight flag
 * is cleared last.
 */
package com.example.bestphotoframe.ui.frame

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.reset.FrameContentResetManager
import com.example.bestphotoframe.foundation.reset.FrameContentResetResult
import com.example.bestphotoframe.foundation.runtime.FrameRuntimeRegistry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class FrameContentResetJob(
    private val context: Context,
    private val contentResetManager: FrameContentResetManager,
    private val albumState: FrameAlbumManagementState,
    private val contentResetResult: MutableState<FrameContentResetResult?>,
    private val contentResetFailed: MutableState<Boolean>,
    private val contentResetInFlight: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        delay(120)
        val coordinator = FrameRuntimeRegistry.get(context.applicationContext)
        // The runtime stays paused while content is being cleared.
        coordinator.pauseForContentReset()
        // The finally resumes the runtime even if the clear is cancelled, while runCatching turns
        // other exceptions into a failed Result.
        val result = try {
            withContext(Dispatchers.IO) {
                runCatching { contentResetManager.clearAllContent() }
            }
        } finally {
            coordinator.resumeAfterContentReset()
        }
        if (result.isSuccess) {
            contentResetResult.value = result.getOrThrow()
            albumState.selectAll()
            albumState.requestRefresh()
        }
        if (result.isFailure) {
            contentResetFailed.value = true
        }
        // Cleared after the success or failure flags are set, so the UI never sees the job as
        // finished before its outcome.
        contentResetInFlight.value = false
    }
}
