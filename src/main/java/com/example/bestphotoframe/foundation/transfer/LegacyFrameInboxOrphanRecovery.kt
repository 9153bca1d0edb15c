/*
 * On devices below Android Q, finds canonical media files in the shared Pictures
 * "BestPhotoFrame/Inbox" folder that no inbox database row refers to, and inserts rows for them on
 * a background daemon thread. startAsync checks the API level, a persisted state and a
 * process-wide flag, then runs recover, which reads existing rows, checks its preconditions,
 * parses and hashes each orphan, asks the policy object for an ID, inserts the rows and checks the
 * row count. Every outcome is written to shared preferences; only COMPLETE stops later calls, so
 * SKIPPED and FAILED runs are tried again next time.
 */
package com.example.bestphotoframe.foundation.transfer

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.util.Log
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.FrameInboxEntity
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class LegacyFrameInboxOrphanRecovery(
    context: Context,
    private val database: BestPhotoFrameDatabase
) {
    private val appContext = context.applicationContext
    private val preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun startAsync(onRecovered: (RecoveryResult) -> Unit) {
        // Returns before touching preferences, so on Q and later no state is ever recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return
        if (preferences.getString(KEY_STATE, null) == STATE_COMPLETE) return
        // processStarted lives in the companion object, so it blocks a second run from any
        // instance in this process until the finally block clears it.
        if (!processStarted.compareAndSet(false, true)) return
        Thread({
            try {
                // The callback runs on the worker thread and also receives the all-zero result
                // returned by skip.
                onRecovered(recover())
            } catch (e: Exception) {
                Log.e(TAG, "legacy orphan recovery failed", e)
                // commit writes synchronously, so the FAILED state is on disk before the flag is
                // released.
                preferences.edit()
                    .putString(KEY_STATE, STATE_FAILED)
                    .putString(KEY_LAST_ERROR, "${e.javaClass.simpleName}:${e.message ?: "unknown"}")
                    .commit()
            } finally {
                processStarted.set(false)
            }
        }, THREAD_NAME).apply { isDaemon = true }.start()
    }

    // Re-inserts inbox files that exist on disk but have no matching database row.
    private fun recover(): RecoveryResult {
        val existing = database.frameInboxDao().listAll()
        if (existing.isEmpty()) return skip("empty_frame_inbox")
        val devices = existing.map { it.sourceDeviceId }.toSet()
        // Recovered rows reuse the existing rows' device ID, so the run only goes ahead when
        // exactly one distinct ID is present.
        if (devices.size != 1) return skip("source_device_not_unique")
        val sourceDeviceId = devices.single()
        // Orphans must be strictly older than this; one stamped 1000 when the oldest row is 1000
        // aborts the run.
        val oldestRetained = existing.minOf { it.receivedAtEpochMillis }
        // Matching is by bare file name, not full path; rows whose URI has no path part are left
        // out of the set.
        val referencedFileNames = existing.mapNotNull { Uri.parse(it.mediaUri).path?.let(::File)?.name }.toSet()
        // usedIds grows as IDs are assigned below, so each choice sees the ones made before it.
        val usedIds = existing.mapTo(mutableSetOf()) { it.mediaId }
        val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BestPhotoFrame/Inbox")
        if (!directory.isDirectory) return skip("legacy_inbox_directory_missing")
        // Sorting by name fixes the order in which IDs are chosen; a null listing becomes an empty
        // list.
        val files = directory.listFiles()?.filter { it.isFile }?.sortedBy { it.name }.orEmpty()
        val mediaFiles = files.filter { LegacyFrameInboxOrphanRecoveryPolicy.isCanonicalMediaFileName(it.name) }
        val ignoredSidecarFiles = files.filterNot { LegacyFrameInboxOrphanRecoveryPolicy.isCanonicalMediaFileName(it.name) }
        if (ignoredSidecarFiles.isNotEmpty()) {
            Log.i(TAG, "ignoring non-canonical inbox files: ${ignoredSidecarFiles.joinToString(",") { it.name }}")
        }
        val orphans = mediaFiles.filter { it.name !in referencedFileNames }
        // With nothing to insert, the run still counts as done and stores its counts.
        if (orphans.isEmpty()) {
            return RecoveryResult(
                dbCountAfter = existing.size,
                physicalFileCount = mediaFiles.size
            ).also(::markComplete)
        }
        // Any orphan that fails to parse or is too new throws here, before any hashing or insert,
        // so the whole run fails without a partial write.
        val parsed = orphans.map { file ->
            val item = LegacyFrameInboxOrphanRecoveryPolicy.parseFileName(file.name)
                ?: throw IllegalStateException("unrecognized_orphan_filename:${file.name}")
            if (item.receivedAtEpochMillis >= oldestRetained) {
                throw IllegalStateException("orphan_not_older_than_retained_window:${file.name}")
            }
            ParsedOrphan(file, item)
        }
        val candidateIdsByPrefix = loadCandidateIdsByPrefix()
        val hashCounts = linkedMapOf<String, Int>()
        var originalIdCount = 0
        var generatedIdCount = 0
        val entities = parsed.map { item ->
            val hash = sha256(item.file)
            hashCounts[hash] = (hashCounts[hash] ?: 0) + 1
            val prefixMatches = candidateIdsByPrefix[item.parsed.mediaIdPrefix].orEmpty()
            val id = LegacyFrameInboxOrphanRecoveryPolicy.chooseMediaId(
                item.file.name,
                item.parsed,
                prefixMatches,
                usedIds,
                hash
            )
            // An ID found among the prefix candidates counts as original; anything else the policy
            // returned counts as generated.
            if (id in prefixMatches) {
                originalIdCount++
            } else {
                generatedIdCount++
            }
            // A repeated ID throws while entities are still being built, before insertAll is
            // reached.
            if (!usedIds.add(id)) {
                throw IllegalStateException("recovery_media_id_collision:$id")
            }
            FrameInboxEntity(
                id,
                Uri.fromFile(item.file).toString(),
                item.file.name,
                LegacyFrameInboxOrphanRecoveryPolicy.mimeTypeForExtension(item.parsed.extension),
                sourceDeviceId,
                item.file.length(),
                hash,
                item.parsed.receivedAtEpochMillis,
                "FRAME_INCLUDED"
            )
        }
        database.frameInboxDao().insertAll(entities)
        val afterCount = database.frameInboxDao().count()
        val expectedCount = existing.size + entities.size
        // With 5 existing rows and 3 recovered, the table must hold exactly 8 afterwards or the
        // run is recorded as FAILED.
        if (afterCount != expectedCount) {
            throw IllegalStateException("recovery_count_mismatch:$afterCount:$expectedCount")
        }
        val result = RecoveryResult(
            recoveredCount = entities.size,
            originalMediaIdCount = originalIdCount,
            generatedMediaIdCount = generatedIdCount,
            duplicateHashExtraCount = hashCounts.values.sumOf { (it - 1).coerceAtLeast(0) },
            dbCountAfter = afterCount,
            physicalFileCount = mediaFiles.size
        )
        markComplete(result)
        Log.i(TAG, "legacy orphan recovery complete: $result")
        return result
    }

    /**
     * Gathers media IDs from photo metadata and from the album table, keyed by their first eight
     * characters lowercased, so "ABCDEF12-xyz" is filed under "abcdef12"; IDs shorter than eight
     * characters are keyed by the whole ID.
     */
    private fun loadCandidateIdsByPrefix(): Map<String, Set<String>> {
        val ids = linkedSetOf<String>()
        database.framePhotoMetadataDao().listAll().forEach { ids += it.mediaId }
        // The album table is read with raw SQL, skipping null and empty IDs.
        database.openHelper.readableDatabase.query(
            "SELECT DISTINCT mediaId FROM frame_photo_albums WHERE mediaId IS NOT NULL AND mediaId <> ''"
        ).use { cursor -> while (cursor.moveToNext()) ids += cursor.getString(0) }
        return ids.groupBy { it.take(8).lowercase(Locale.ROOT) }.mapValues { it.value.toSet() }
    }

    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Reads in 64 KiB chunks so large files never have to fit in memory at once.
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                if (read > 0) digest.update(buffer, 0, read)
            }
        }
        // Masking with 0xff turns each byte into 0–255, giving two lowercase hex digits per byte
        // and 64 characters in all.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Stores the reason under the last-error key so a later reader can see why the run did not
     * proceed.
     */
    private fun skip(reason: String): RecoveryResult {
        preferences.edit().putString(KEY_STATE, STATE_SKIPPED).putString(KEY_LAST_ERROR, reason).commit()
        return RecoveryResult()
    }

    /**
     * Also removes any earlier error so the stored state and counts describe only this run.
     */
    private fun markComplete(result: RecoveryResult) {
        preferences.edit()
            .putString(KEY_STATE, STATE_COMPLETE)
            .putInt(KEY_RECOVERED_COUNT, result.recoveredCount)
            .putInt(KEY_ORIGINAL_ID_COUNT, result.originalMediaIdCount)
            .putInt(KEY_GENERATED_ID_COUNT, result.generatedMediaIdCount)
            .putInt(KEY_DUPLICATE_HASH_EXTRA_COUNT, result.duplicateHashExtraCount)
            .putInt(KEY_DB_COUNT_AFTER, result.dbCountAfter)
            .putInt(KEY_PHYSICAL_FILE_COUNT, result.physicalFileCount)
            .remove(KEY_LAST_ERROR)
            .commit()
    }

    private data class ParsedOrphan(
        val file: File,
        val parsed: LegacyFrameInboxOrphanRecoveryPolicy.ParsedName
    )

    /**
     * Every count defaults to zero, which is what skipped runs report.
     */
    data class RecoveryResult(
        val recoveredCount: Int = 0,
        val originalMediaIdCount: Int = 0,
        val generatedMediaIdCount: Int = 0,
        val duplicateHashExtraCount: Int = 0,
        val dbCountAfter: Int = 0,
        val physicalFileCount: Int = 0
    )

    companion object {
        private const val TAG = "BpfOrphanRecovery"
        private const val THREAD_NAME = "BpfOrphanRecovery"
        private const val PREFS_NAME = "bpf_frame_inbox"
        const val KEY_STATE = "orphan_recovery_v1_state"
        const val KEY_RECOVERED_COUNT = "orphan_recovery_v1_recovered_count"
        const val KEY_ORIGINAL_ID_COUNT = "orphan_recovery_v1_original_id_count"
        const val KEY_GENERATED_ID_COUNT = "orphan_recovery_v1_generated_id_count"
        const val KEY_DUPLICATE_HASH_EXTRA_COUNT = "orphan_recovery_v1_duplicate_hash_extra_count"
        const val KEY_DB_COUNT_AFTER = "orphan_recovery_v1_db_count_after"
        const val KEY_PHYSICAL_FILE_COUNT = "orphan_recovery_v1_physical_file_count"
        const val KEY_LAST_ERROR = "orphan_recovery_v1_last_error"
        const val STATE_COMPLETE = "COMPLETE"
        private const val STATE_FAILED = "FAILED"
        private const val STATE_SKIPPED = "SKIPPED"
        private val processStarted = AtomicBoolean(false)
    }
}
