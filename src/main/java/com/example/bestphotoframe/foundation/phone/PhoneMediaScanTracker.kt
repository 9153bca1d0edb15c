/*
 * Keeps two records in SharedPreferences: a baseline cursor for the newest media already seen, and
 * a pending discovery range waiting to be acknowledged. recordScan compares each scan's newest
 * cursor with the baseline. The first non-empty scan produces an INITIAL_LIBRARY range up to its
 * newest item. A later scan that goes past the baseline either produces a NEW_PHOTOS range from
 * the old baseline to the new newest, or widens the existing pending range. The pending range is
 * returned from every call until acknowledgePrompt clears it, and that call leaves the baseline as
 * it is. Public methods lock on the instance.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context

class PhoneMediaScanTracker(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns the range to prompt the user about, or null if there is none.
     */
    @Synchronized
    fun recordScan(photos: List<RecentPhoto>): PhotoDiscoveryRange? {
        val latest = PhoneMediaScanPolicy.latestCursor(photos)
        val pending = pendingPrompt()
        // An empty scan changes nothing and returns any pending range unchanged.
        if (latest == null) return pending

        val baseline = loadBaseline()
        // This is the first non-empty scan, or the baseline keys are missing. A pending range that
        // already exists is kept as it is instead of being replaced.
        if (baseline == null) {
            saveBaseline(latest)
            return pending ?: PhotoDiscoveryRange(
                kind = PhotoDiscoveryKind.INITIAL_LIBRARY,
                lowerExclusive = null,
                upperInclusive = latest,
            ).also(::savePendingPrompt)
        }

        // Example: with baseline (100, 0, 5) and newest (120, 1, 9), the pending range becomes
        // (100, 0, 5] to (120, 1, 9]. A later newest of (150, 0, 2) moves only the upper bound, so
        // the kind and lower bound are kept.
        if (PhoneMediaScanPolicy.isAfter(latest, baseline)) {
            saveBaseline(latest)
            return if (pending == null) {
                PhotoDiscoveryRange(
                    kind = PhotoDiscoveryKind.NEW_PHOTOS,
                    lowerExclusive = baseline,
                    upperInclusive = latest,
                ).also(::savePendingPrompt)
            } else {
                pending.copy(upperInclusive = latest).also(::savePendingPrompt)
            }
        }
        // If nothing is newer, or the newest item is older than the baseline, the baseline is
        // never moved back.
        return pending
    }

    @Synchronized
    fun pendingPrompt(): PhotoDiscoveryRange? {
        // Without the flag or a readable upper cursor, there is no pending range.
        if (!preferences.getBoolean(KEY_PENDING, false)) return null
        val upper = loadCursor(PREFIX_PENDING_UPPER) ?: return null
        // Lower keys left over from an earlier range are ignored unless the has-lower flag is set.
        val lower = if (preferences.getBoolean(KEY_PENDING_HAS_LOWER, false)) loadCursor(PREFIX_PENDING_LOWER) else null
        // A missing or unknown kind name makes valueOf throw, and that case falls back to
        // NEW_PHOTOS.
        val kind = runCatching {
            PhotoDiscoveryKind.valueOf(preferences.getString(KEY_PENDING_KIND, null).orEmpty())
        }.getOrDefault(PhotoDiscoveryKind.NEW_PHOTOS)
        return PhotoDiscoveryRange(kind, lower, upper)
    }

    @Synchronized
    fun acknowledgePrompt() {
        // Removes the flag and every pending key but keeps the baseline, so later scans only
        // report media newer than what has already been seen.
        preferences.edit()
            .putBoolean(KEY_PENDING, false)
            .remove(KEY_PENDING_KIND)
            .remove(KEY_PENDING_HAS_LOWER)
            .remove(key(PREFIX_PENDING_LOWER, SUFFIX_DATE))
            .remove(key(PREFIX_PENDING_LOWER, SUFFIX_ID))
            .remove(key(PREFIX_PENDING_LOWER, SUFFIX_MEDIA_KIND))
            .remove(key(PREFIX_PENDING_UPPER, SUFFIX_DATE))
            .remove(key(PREFIX_PENDING_UPPER, SUFFIX_ID))
            .remove(key(PREFIX_PENDING_UPPER, SUFFIX_MEDIA_KIND))
            .apply()
    }

    private fun loadBaseline(): PhotoScanCursor? {
        if (!preferences.getBoolean(KEY_HAS_BASELINE, false)) return null
        return loadCursor(PREFIX_BASELINE)
    }

    private fun saveBaseline(cursor: PhotoScanCursor) {
        // apply() writes to disk asynchronously, but later reads through these preferences already
        // see the new values.
        preferences.edit()
            .putBoolean(KEY_HAS_BASELINE, true)
            .putLong(key(PREFIX_BASELINE, SUFFIX_DATE), cursor.dateAddedEpochSeconds)
            .putLong(key(PREFIX_BASELINE, SUFFIX_ID), cursor.mediaId)
            .putInt(key(PREFIX_BASELINE, SUFFIX_MEDIA_KIND), cursor.mediaKindRank)
            .apply()
    }

    /**
     * Lower keys are written only when a lower bound exists; the has-lower flag marks any older
     * lower keys as stale.
     */
    private fun savePendingPrompt(range: PhotoDiscoveryRange) {
        val edit = preferences.edit()
            .putBoolean(KEY_PENDING, true)
            .putString(KEY_PENDING_KIND, range.kind.name)
            .putBoolean(KEY_PENDING_HAS_LOWER, range.lowerExclusive != null)
            .putLong(key(PREFIX_PENDING_UPPER, SUFFIX_DATE), range.upperInclusive.dateAddedEpochSeconds)
            .putLong(key(PREFIX_PENDING_UPPER, SUFFIX_ID), range.upperInclusive.mediaId)
            .putInt(key(PREFIX_PENDING_UPPER, SUFFIX_MEDIA_KIND), range.upperInclusive.mediaKindRank)
        range.lowerExclusive?.let { lower ->
            edit.putLong(key(PREFIX_PENDING_LOWER, SUFFIX_DATE), lower.dateAddedEpochSeconds)
                .putLong(key(PREFIX_PENDING_LOWER, SUFFIX_ID), lower.mediaId)
                .putInt(key(PREFIX_PENDING_LOWER, SUFFIX_MEDIA_KIND), lower.mediaKindRank)
        }
        edit.apply()
    }

    /**
     * Both the date and id keys are required; a missing kind key reads as 0, which is PHOTO's
     * rank.
     */
    private fun loadCursor(prefix: String): PhotoScanCursor? {
        val dateKey = key(prefix, SUFFIX_DATE)
        val idKey = key(prefix, SUFFIX_ID)
        if (!preferences.contains(dateKey) || !preferences.contains(idKey)) return null
        return PhotoScanCursor(
            dateAddedEpochSeconds = preferences.getLong(dateKey, 0L),
            mediaId = preferences.getLong(idKey, 0L),
            mediaKindRank = preferences.getInt(key(prefix, SUFFIX_MEDIA_KIND), 0),
        )
    }

    /**
     * For example, "pending_upper" and "date" give "pending_upper_date".
     */
    private fun key(prefix: String, suffix: String): String = "${prefix}_$suffix"

    companion object {
        /**
         * Changing this name or any key constant below leaves values already stored under the old
         * keys unread.
         */
        private const val PREFS_NAME = "bpf_phone_media_scan"
        private const val PREFIX_BASELINE = "baseline"
        private const val PREFIX_PENDING_LOWER = "pending_lower"
        private const val PREFIX_PENDING_UPPER = "pending_upper"
        private const val SUFFIX_DATE = "date"
        private const val SUFFIX_ID = "id"
        private const val SUFFIX_MEDIA_KIND = "media_kind"
        private const val KEY_HAS_BASELINE = "has_baseline"
        private const val KEY_PENDING = "pending"
        private const val KEY_PENDING_KIND = "pending_kind"
        private const val KEY_PENDING_HAS_LOWER = "pending_has_lower"
    }
}
