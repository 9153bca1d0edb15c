/*
 * Keeps one phone sync session in a private SharedPreferences file. start writes the range, the
 * selection snapshot and the start totals, and resets progress. The setters update progress, the
 * pause flag and a pending control request, and load rebuilds a PhoneSyncSession from those keys.
 * complete or clearActive ends the session by clearing the active flag and the progress keys, and
 * only complete records a completion that loadLastCompletion returns until the next start. Every
 * method is synchronized on this instance, and all writers but clearForFrame use apply, so reads
 * see new values at once while the disk write runs in the background.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the current phone sync session: its captured range, the
 * explicit-selection snapshot, and progress.
 */
class PhoneSyncSessionStore(
    context: Context,
) {
    /**
     * The application context is used so that holding this store does not keep an Activity alive;
     * every key in the companion lives in this one file.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Writes the session fields, zeroes progress and sets paused false with no control request, so
     * a new session never inherits them; it also removes the last completion record.
     */
    @Synchronized
    fun start(session: PhoneSyncSession) {
        preferences.edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_FRAME_DEVICE_ID, session.frameDeviceId)
            .putString(KEY_KIND, session.range.kind.name)
            .putBoolean(KEY_HAS_LOWER, session.range.lowerExclusive != null)
            .putLong(KEY_UPPER_DATE, session.range.upperInclusive.dateAddedEpochSeconds)
            .putLong(KEY_UPPER_ID, session.range.upperInclusive.mediaId)
            .putInt(KEY_UPPER_MEDIA_KIND, session.range.upperInclusive.mediaKindRank)
            .putStringSet(KEY_EXPLICIT_SOURCE_KEYS, session.explicitSourceKeys)
            .putInt(KEY_TOTAL_COUNT, session.totalCountAtStart)
            .putLong(KEY_TOTAL_BYTES, session.totalBytesAtStart)
            .putLong(KEY_STARTED_AT, session.startedAtEpochMillis)
            .putInt(KEY_PROGRESS_COUNT, 0)
            .putLong(KEY_PROGRESS_BYTES, 0L)
            .putInt(KEY_CURRENT_ITEM_INDEX, 0)
            .remove(KEY_CURRENT_ITEM_NAME)
            .putLong(KEY_CURRENT_ITEM_BYTES, 0L)
            .putLong(KEY_CURRENT_ITEM_TOTAL_BYTES, 0L)
            .putBoolean(KEY_PAUSED, false)
            .putString(KEY_CONTROL_REQUEST, PhoneSyncControlRequest.NONE.name)
            .remove(KEY_COMPLETED_FRAME_DEVICE_ID)
            .remove(KEY_COMPLETED_COUNT)
            .remove(KEY_COMPLETED_BYTES)
            .remove(KEY_COMPLETED_AT)
            .apply {
                // This apply is Kotlin's scope function on the editor, not the write. The lower
                // keys are written only when a lower bound exists, so older lower values may
                // remain, but KEY_HAS_LOWER false makes load ignore them.
                val lowerExclusive = session.range.lowerExclusive
                if (lowerExclusive != null) {
                    putLong(KEY_LOWER_DATE, lowerExclusive.dateAddedEpochSeconds)
                    putLong(KEY_LOWER_ID, lowerExclusive.mediaId)
                    putInt(KEY_LOWER_MEDIA_KIND, lowerExclusive.mediaKindRank)
                }
            }
            .apply()
    }

    @Synchronized
    fun load(): PhoneSyncSession? {
        // An inactive or never-started store yields null. complete and clearActive set this flag
        // to false, and clearForFrame removes it, which reads back as false.
        if (!preferences.getBoolean(KEY_ACTIVE, false)) {
            return null
        }
        val frameDeviceId = preferences.getString(KEY_FRAME_DEVICE_ID, null) ?: return null
        // Without both upper keys the range would default to (0, 0), so the session is treated as
        // absent instead.
        if (!preferences.contains(KEY_UPPER_DATE) || !preferences.contains(KEY_UPPER_ID)) {
            return null
        }
        // A missing or unknown stored name makes valueOf throw, and the session falls back to
        // NEW_PHOTOS instead of failing to load.
        val kind = runCatching {
            PhotoDiscoveryKind.valueOf(preferences.getString(KEY_KIND, null).orEmpty())
        }.getOrElse { PhotoDiscoveryKind.NEW_PHOTOS }
        // Lower values are read only when the flag says one was saved, so leftovers from an
        // earlier session are skipped.
        val lower = if (preferences.getBoolean(KEY_HAS_LOWER, false)) {
            PhotoScanCursor(
                dateAddedEpochSeconds = preferences.getLong(KEY_LOWER_DATE, 0L),
                mediaId = preferences.getLong(KEY_LOWER_ID, 0L),
                mediaKindRank = preferences.getInt(KEY_LOWER_MEDIA_KIND, 0),
            )
        } else {
            null
        }
        // Missing progress keys read as 0 and a removed item name as null. The explicit key set is
        // copied with toSet, so the result does not share the instance that preferences hands
        // back.
        return PhoneSyncSession(
            frameDeviceId = frameDeviceId,
            range = PhotoDiscoveryRange(
                kind = kind,
                lowerExclusive = lower,
                upperInclusive = PhotoScanCursor(
                    dateAddedEpochSeconds = preferences.getLong(KEY_UPPER_DATE, 0L),
                    mediaId = preferences.getLong(KEY_UPPER_ID, 0L),
                    mediaKindRank = preferences.getInt(KEY_UPPER_MEDIA_KIND, 0),
                ),
            ),
            explicitSourceKeys = preferences.getStringSet(KEY_EXPLICIT_SOURCE_KEYS, emptySet())
                ?.toSet().orEmpty(),
            totalCountAtStart = preferences.getInt(KEY_TOTAL_COUNT, 0),
            totalBytesAtStart = preferences.getLong(KEY_TOTAL_BYTES, 0L),
            startedAtEpochMillis = preferences.getLong(KEY_STARTED_AT, 0L),
            paused = preferences.getBoolean(KEY_PAUSED, false),
            completedCount = preferences.getInt(KEY_PROGRESS_COUNT, 0),
            completedBytes = preferences.getLong(KEY_PROGRESS_BYTES, 0L),
            currentItemIndex = preferences.getInt(KEY_CURRENT_ITEM_INDEX, 0),
            currentItemName = preferences.getString(KEY_CURRENT_ITEM_NAME, null),
            currentItemBytes = preferences.getLong(KEY_CURRENT_ITEM_BYTES, 0L),
            currentItemTotalBytes = preferences.getLong(KEY_CURRENT_ITEM_TOTAL_BYTES, 0L),
            controlRequest = runCatching {
                // Same fallback as kind: a missing or unrecognized name becomes NONE.
                PhoneSyncControlRequest.valueOf(
                    preferences.getString(KEY_CONTROL_REQUEST, null)
                        ?: PhoneSyncControlRequest.NONE.name,
                )
            }.getOrDefault(PhoneSyncControlRequest.NONE),
        )
    }

    /**
     * Stores the values as given, with no clamping and no check against totalCountAtStart.
     */
    @Synchronized
    fun setProgress(completedCount: Int, completedBytes: Long) {
        preferences.edit()
            .putInt(KEY_PROGRESS_COUNT, completedCount)
            .putLong(KEY_PROGRESS_BYTES, completedBytes)
            .apply()
    }

    /**
     * Negative numbers are clamped to 0, so bytesDone -5 is stored as 0. A null or blank name
     * removes the key, so load returns null for it.
     */
    @Synchronized
    fun setCurrentItemProgress(
        itemIndex: Int,
        displayName: String?,
        bytesDone: Long,
        totalBytes: Long,
    ) {
        // The scope function builds the edit, and the trailing apply() writes it.
        preferences.edit().apply {
            putInt(KEY_CURRENT_ITEM_INDEX, itemIndex.coerceAtLeast(0))
            if (!displayName.isNullOrBlank()) {
                putString(KEY_CURRENT_ITEM_NAME, displayName)
            } else {
                remove(KEY_CURRENT_ITEM_NAME)
            }
            putLong(KEY_CURRENT_ITEM_BYTES, bytesDone.coerceAtLeast(0L))
            putLong(KEY_CURRENT_ITEM_TOTAL_BYTES, totalBytes.coerceAtLeast(0L))
        }.apply()
    }

    /**
     * Also resets the control request to NONE, so recording the pause state consumes a pending
     * PAUSE or STOP; a request written after this call survives.
     */
    @Synchronized
    fun setPaused(paused: Boolean) {
        preferences.edit()
            .putBoolean(KEY_PAUSED, paused)
            .putString(KEY_CONTROL_REQUEST, PhoneSyncControlRequest.NONE.name)
            .apply()
    }

    /**
     * Only records the request and leaves paused unchanged. One key holds the last request, so a
     * later requestStop or clearControlRequest replaces it.
     */
    @Synchronized
    fun requestPause() {
        preferences.edit()
            .putString(KEY_CONTROL_REQUEST, PhoneSyncControlRequest.PAUSE.name)
            .apply()
    }

    @Synchronized
    fun requestStop() {
        preferences.edit()
            .putString(KEY_CONTROL_REQUEST, PhoneSyncControlRequest.STOP.name)
            .apply()
    }

    @Synchronized
    fun clearControlRequest() {
        preferences.edit()
            .putString(KEY_CONTROL_REQUEST, PhoneSyncControlRequest.NONE.name)
            .apply()
    }

    /**
     * Records the completion with the start totals rather than the progress counters, stamped with
     * the current wall-clock time. The range, totals and frame id keys stay, but load ignores them
     * once active is false.
     */
    @Synchronized
    fun complete(session: PhoneSyncSession) {
        preferences.edit()
            .putBoolean(KEY_ACTIVE, false)
            .putString(KEY_COMPLETED_FRAME_DEVICE_ID, session.frameDeviceId)
            .putInt(KEY_COMPLETED_COUNT, session.totalCountAtStart)
            .putLong(KEY_COMPLETED_BYTES, session.totalBytesAtStart)
            .putLong(KEY_COMPLETED_AT, System.currentTimeMillis())
            .remove(KEY_EXPLICIT_SOURCE_KEYS)
            .remove(KEY_PROGRESS_COUNT)
            .remove(KEY_PROGRESS_BYTES)
            .remove(KEY_CURRENT_ITEM_INDEX)
            .remove(KEY_CURRENT_ITEM_NAME)
            .remove(KEY_CURRENT_ITEM_BYTES)
            .remove(KEY_CURRENT_ITEM_TOTAL_BYTES)
            .remove(KEY_PAUSED)
            .remove(KEY_CONTROL_REQUEST)
            .apply()
    }

    /**
     * Needs both the frame id and the timestamp key. start removes these, so a completion is
     * visible only until the next session begins.
     */
    @Synchronized
    fun loadLastCompletion(): PhoneSyncCompletion? {
        val frameDeviceId = preferences.getString(KEY_COMPLETED_FRAME_DEVICE_ID, null) ?: return null
        if (!preferences.contains(KEY_COMPLETED_AT)) {
            return null
        }
        return PhoneSyncCompletion(
            frameDeviceId = frameDeviceId,
            totalCount = preferences.getInt(KEY_COMPLETED_COUNT, 0),
            totalBytes = preferences.getLong(KEY_COMPLETED_BYTES, 0L),
            completedAtEpochMillis = preferences.getLong(KEY_COMPLETED_AT, 0L),
        )
    }

    /**
     * Same cleanup as complete, but it records no completion and leaves any earlier completion
     * record untouched.
     */
    @Synchronized
    fun clearActive() {
        preferences.edit()
            .putBoolean(KEY_ACTIVE, false)
            .remove(KEY_EXPLICIT_SOURCE_KEYS)
            .remove(KEY_PROGRESS_COUNT)
            .remove(KEY_PROGRESS_BYTES)
            .remove(KEY_CURRENT_ITEM_INDEX)
            .remove(KEY_CURRENT_ITEM_NAME)
            .remove(KEY_CURRENT_ITEM_BYTES)
            .remove(KEY_CURRENT_ITEM_TOTAL_BYTES)
            .remove(KEY_PAUSED)
            .remove(KEY_CONTROL_REQUEST)
            .apply()
    }

    /**
     * Drops the active session only when clearActiveSession is true and the ids match, and drops
     * the completion record whenever its id matches.
     */
    @Synchronized
    fun clearForFrame(frameDeviceId: String, clearActiveSession: Boolean) {
        // Only the argument is trimmed; stored ids are compared exactly. A blank argument returns
        // without writing.
        val target = frameDeviceId.trim()
        if (target.isEmpty()) return

        // Unlike the other writers this uses commit, so the removals reach disk before the method
        // returns; the boolean result is not used.
        preferences.edit().apply {
            // The checks read the stored preferences, not this pending editor, so they see the
            // state from before this call.
            if (clearActiveSession && preferences.getString(KEY_FRAME_DEVICE_ID, null) == target) {
                remove(KEY_ACTIVE)
                    .remove(KEY_FRAME_DEVICE_ID)
                    .remove(KEY_KIND)
                    .remove(KEY_HAS_LOWER)
                    .remove(KEY_LOWER_DATE)
                    .remove(KEY_LOWER_ID)
                    .remove(KEY_LOWER_MEDIA_KIND)
                    .remove(KEY_UPPER_DATE)
                    .remove(KEY_UPPER_ID)
                    .remove(KEY_UPPER_MEDIA_KIND)
                    .remove(KEY_EXPLICIT_SOURCE_KEYS)
                    .remove(KEY_TOTAL_COUNT)
                    .remove(KEY_TOTAL_BYTES)
                    .remove(KEY_STARTED_AT)
                    .remove(KEY_PROGRESS_COUNT)
                    .remove(KEY_PROGRESS_BYTES)
                    .remove(KEY_CURRENT_ITEM_INDEX)
                    .remove(KEY_CURRENT_ITEM_NAME)
                    .remove(KEY_CURRENT_ITEM_BYTES)
                    .remove(KEY_CURRENT_ITEM_TOTAL_BYTES)
                    .remove(KEY_PAUSED)
                    .remove(KEY_CONTROL_REQUEST)
            }
            // This check does not depend on clearActiveSession, so a completion for the target
            // frame is dropped even when the active session is kept.
            if (preferences.getString(KEY_COMPLETED_FRAME_DEVICE_ID, null) == target) {
                remove(KEY_COMPLETED_FRAME_DEVICE_ID)
                    .remove(KEY_COMPLETED_COUNT)
                    .remove(KEY_COMPLETED_BYTES)
                    .remove(KEY_COMPLETED_AT)
            }
        }.commit()
    }

    /**
     * These strings are the stored schema: renaming one leaves values saved under the old name
     * unread.
     */
    companion object {
        private const val PREFS_NAME = "bpf_phone_sync_session"
        private const val KEY_ACTIVE = "active"
        private const val KEY_FRAME_DEVICE_ID = "frame_device_id"
        private const val KEY_KIND = "kind"
        private const val KEY_HAS_LOWER = "has_lower"
        private const val KEY_LOWER_DATE = "lower_date"
        private const val KEY_LOWER_ID = "lower_id"
        private const val KEY_LOWER_MEDIA_KIND = "lower_media_kind"
        private const val KEY_UPPER_DATE = "upper_date"
        private const val KEY_UPPER_ID = "upper_id"
        private const val KEY_UPPER_MEDIA_KIND = "upper_media_kind"
        private const val KEY_EXPLICIT_SOURCE_KEYS = "explicit_source_keys"
        private const val KEY_TOTAL_COUNT = "total_count"
        private const val KEY_TOTAL_BYTES = "total_bytes"
        private const val KEY_STARTED_AT = "started_at"
        private const val KEY_PROGRESS_COUNT = "progress_count"
        private const val KEY_PROGRESS_BYTES = "progress_bytes"
        private const val KEY_CURRENT_ITEM_INDEX = "current_item_index"
        private const val KEY_CURRENT_ITEM_NAME = "current_item_name"
        private const val KEY_CURRENT_ITEM_BYTES = "current_item_bytes"
        private const val KEY_CURRENT_ITEM_TOTAL_BYTES = "current_item_total_bytes"
        private const val KEY_COMPLETED_FRAME_DEVICE_ID = "completed_frame_device_id"
        private const val KEY_COMPLETED_COUNT = "completed_count"
        private const val KEY_COMPLETED_BYTES = "completed_bytes"
        private const val KEY_COMPLETED_AT = "completed_at"
        private const val KEY_PAUSED = "paused"
        private const val KEY_CONTROL_REQUEST = "control_request"
    }
}
