/*
 * Remembers, on the phone side, the last content reset generation seen for each frame device id.
 * When a reported generation signals a reset, it clears organizer entries for source keys
 * transferred to that frame, the frame's transfer history and its sync session state. The reported
 * generation is then stored with commit whether or not a reset was detected, and a failed write
 * throws.
 */
package com.example.bestphotoframe.foundation.reset

import android.content.Context
import com.example.bestphotoframe.foundation.phone.PhoneOrganizerStore
import com.example.bestphotoframe.foundation.phone.PhoneSyncSessionStore
import com.example.bestphotoframe.foundation.phone.TransferHistoryRepository

class PhoneFrameContentResetReconciler(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun reconcile(
        frameDeviceId: String,
        remoteGeneration: Long,
        clearActiveSession: Boolean,
    ): Boolean {
        val deviceId = frameDeviceId.trim()
        if (deviceId.isEmpty()) return false
        val normalizedGeneration = remoteGeneration.coerceAtLeast(0L)
        val key = generationKey(deviceId)
        val hasKnownGeneration = preferences.contains(key)
        val previousGeneration = preferences.getLong(key, 0L)
        // With no stored value, a remote 0 is not a reset but a remote 2 is. With 3 stored, any
        // different value, including a lower 2, counts as a reset.
        val resetDetected = if (hasKnownGeneration) {
            previousGeneration != normalizedGeneration
        } else {
            normalizedGeneration > 0L
        }

        if (resetDetected) {
            val historyRepository = TransferHistoryRepository(appContext)
            // The keys are read before the history is cleared, because the clear would discard
            // them.
            val transferredKeys = historyRepository.transferredKeysForFrame(deviceId)
            PhoneOrganizerStore(appContext).clearForSourceKeys(transferredKeys)
            historyRepository.clearForFrame(deviceId)
            PhoneSyncSessionStore(appContext).clearForFrame(deviceId, clearActiveSession)
        }

        val committed = preferences.edit()
            .putLong(key, normalizedGeneration)
            .commit()
        if (!committed) {
            error("phone_frame_content_generation_persist_failed")
        }
        return resetDetected
    }

    private fun generationKey(frameDeviceId: String): String = "generation_$frameDeviceId"

    companion object {
        private const val PREFS_NAME = "bpf_phone_frame_content_generation"
    }
}
