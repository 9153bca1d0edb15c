/*
 * Keeps the state of one slimming job in private SharedPreferences and reloads it as a single
 * snapshot. Every public method is synchronized on the store. Each mutating method loads the
 * current snapshot, copies it with changes and saves it back, so each read-modify-write happens
 * under one lock for this instance. A job starts in begin and records scan progress while
 * preparing. Once a waiting-approval snapshot is saved, an automatic launch may be claimed once
 * per batch key. recordApproval then adds the batch's totals and returns the job to preparing, or
 * to paused if a pause was requested.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.content.SharedPreferences

class PhotoSlimmingJobStore(context: Context) {
    /**
     * The application context is used so the store keeps no reference to a shorter-lived context
     * passed in.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("bpf_f21d2_slimming_job", Context.MODE_PRIVATE)

    @Synchronized
    fun load(): SlimmingJobSnapshot {
        // An unknown stored phase name makes valueOf throw, and runCatching turns that into IDLE,
        // so unreadable data reads as no job.
        val phase = runCatching {
            SlimmingJobPhase.valueOf(prefs.getString(KEY_PHASE, SlimmingJobPhase.IDLE.name) ?: SlimmingJobPhase.IDLE.name)
        }.getOrDefault(SlimmingJobPhase.IDLE)
        // Missing keys read as zero, false or empty, so a fresh store loads as an idle job with no
        // progress.
        return SlimmingJobSnapshot(
            phase = phase,
            totalAtStart = prefs.getInt(KEY_TOTAL, 0),
            completed = prefs.getInt(KEY_COMPLETED, 0),
            releasedBytes = prefs.getLong(KEY_RELEASED, 0L),
            preparedInBatch = prefs.getInt(KEY_PREPARED, 0),
            examinedInBatch = prefs.getInt(KEY_EXAMINED, 0),
            scanTotalInBatch = prefs.getInt(KEY_SCAN_TOTAL, 0),
            autoReplaceEnabled = prefs.getBoolean(KEY_AUTO_REPLACE, false),
            autoLaunchedBatchKey = prefs.getString(KEY_AUTO_LAUNCHED_KEY, "").orEmpty(),
            pauseRequested = prefs.getBoolean(KEY_PAUSE, false),
            requiresManualReview = prefs.getBoolean(KEY_MANUAL_REVIEW, false),
            message = prefs.getString(KEY_MESSAGE, "").orEmpty(),
        )
    }

    @Synchronized
    fun save(value: SlimmingJobSnapshot) {
        // All fields go into one edit so they are stored together, and commit writes synchronously
        // and reports whether it succeeded.
        val committed = prefs.edit()
            .putString(KEY_PHASE, value.phase.name)
            .putInt(KEY_TOTAL, value.totalAtStart)
            .putInt(KEY_COMPLETED, value.completed)
            .putLong(KEY_RELEASED, value.releasedBytes)
            .putInt(KEY_PREPARED, value.preparedInBatch)
            .putInt(KEY_EXAMINED, value.examinedInBatch)
            .putInt(KEY_SCAN_TOTAL, value.scanTotalInBatch)
            .putBoolean(KEY_AUTO_REPLACE, value.autoReplaceEnabled)
            .putString(KEY_AUTO_LAUNCHED_KEY, value.autoLaunchedBatchKey)
            .putBoolean(KEY_PAUSE, value.pauseRequested)
            .putBoolean(KEY_MANUAL_REVIEW, value.requiresManualReview)
            .putString(KEY_MESSAGE, value.message)
            .commit()
        // A failed write throws IllegalStateException so callers never continue on state that was
        // not persisted.
        check(committed) { "slimming_job_state_save_failed" }
    }

    @Synchronized
    fun begin(count: Int, autoReplace: Boolean = false) {
        val current = load()
        // Any other phase makes require throw IllegalArgumentException, so only one job can be
        // active.
        require(current.phase == SlimmingJobPhase.IDLE || current.phase == SlimmingJobPhase.DONE || current.phase == SlimmingJobPhase.ERROR) {
            "slimming_job_already_active"
        }
        // Fields not passed take the snapshot's defaults, which replaces every counter, flag and
        // message left by the previous job.
        save(
            SlimmingJobSnapshot(
                SlimmingJobPhase.PREPARING,
                totalAtStart = count,
                autoReplaceEnabled = autoReplace,
            )
        )
    }

    @Synchronized
    fun requestPause() {
        val current = load()
        // Only a job waiting for approval pauses at once; other phases keep running with the flag
        // set until recordApproval turns it into PAUSED.
        save(current.copy(
            phase = if (current.phase == SlimmingJobPhase.WAITING_APPROVAL) SlimmingJobPhase.PAUSED else current.phase,
            pauseRequested = true,
        ))
    }

    @Synchronized
    fun updatePreparation(examined: Int, scanTotal: Int, prepared: Int) {
        val current = load()
        // Progress reported in any other phase, such as after a pause, is dropped.
        if (current.phase == SlimmingJobPhase.PREPARING) {
            save(current.copy(
                examinedInBatch = examined,
                scanTotalInBatch = scanTotal,
                preparedInBatch = prepared,
            ))
        }
    }

    @Synchronized
    fun markAutoLaunch(batchKey: String): Boolean {
        val current = load()
        // Returns true only for the first claim of a batch key; calling twice with the same key
        // while waiting with auto-replace on gives true, then false, until recordApproval clears
        // the key.
        if (!current.autoReplaceEnabled
            || current.phase != SlimmingJobPhase.WAITING_APPROVAL
            || current.pauseRequested
            || current.autoLaunchedBatchKey == batchKey
        ) return false
        save(current.copy(autoLaunchedBatchKey = batchKey))
        return true
    }

    @Synchronized
    fun recordApproval(completed: Int, released: Long) {
        val current = load()
        // Example: totals of 10 photos and 5000 bytes plus a batch of 3 and 1200 give 13 and 6200;
        // per-batch counters reset so the next batch starts from zero.
        save(current.copy(
            phase = if (current.pauseRequested) SlimmingJobPhase.PAUSED else SlimmingJobPhase.PREPARING,
            completed = current.completed + completed,
            releasedBytes = current.releasedBytes + released,
            preparedInBatch = 0,
            examinedInBatch = 0,
            scanTotalInBatch = 0,
            autoLaunchedBatchKey = "",
        ))
    }

    /**
     * Preference keys; renaming one makes existing stored jobs read back as defaults.
     */
    private companion object {
        const val KEY_PHASE = "phase"
        const val KEY_TOTAL = "total"
        const val KEY_COMPLETED = "completed"
        const val KEY_RELEASED = "released"
        const val KEY_PREPARED = "prepared"
        const val KEY_EXAMINED = "examined"
        const val KEY_SCAN_TOTAL = "scan_total"
        const val KEY_AUTO_REPLACE = "auto_replace"
        const val KEY_AUTO_LAUNCHED_KEY = "auto_launched_key"
        const val KEY_PAUSE = "pause"
        const val KEY_MANUAL_REVIEW = "manual_review"
        const val KEY_MESSAGE = "message"
    }
}
