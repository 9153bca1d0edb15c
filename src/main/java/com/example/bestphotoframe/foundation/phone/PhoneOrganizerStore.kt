/*
 * Persists two pieces of phone-organizer state: the set of source keys already organized, stored
 * one per line in an AtomicFile under the app's files directory, and one active review session,
 * stored in private SharedPreferences. The organized set is always rewritten whole: mutators load
 * the full set, change it in memory and write it back sorted. Session reads go through
 * loadSession, which migrates older saved selections through PhoneOrganizerPolicy and writes the
 * migrated form back. compact and clearForSourceKeys prune both stores against a key set and clear
 * the session once its batch becomes empty.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.util.AtomicFile
import java.io.File
import kotlin.text.Charsets

class PhoneOrganizerStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * AtomicFile writes to a new file and replaces the base file only in finishWrite, so a reader
     * sees either the whole old list or the whole new one.
     */
    private val organizedFile = AtomicFile(File(appContext.filesDir, ORGANIZED_FILE_NAME))

    @Synchronized
    fun loadOrganizedKeys(): Set<String> {
        // Any read failure yields an empty set instead of throwing, so callers see a broken file
        // the same as a missing one; blank lines are dropped.
        return runCatching {
            if (!organizedFile.baseFile.exists()) {
                emptySet()
            } else {
                organizedFile.openRead().bufferedReader(Charsets.UTF_8).useLines { lines ->
                    lines.filter { it.isNotBlank() }.toSet()
                }
            }
        }.getOrDefault(emptySet())
    }

    @Synchronized
    fun markOrganized(sourceKeys: Collection<String>) {
        // Returns early on empty input so no needless rewrite of the file happens.
        if (sourceKeys.isEmpty()) return
        val next = loadOrganizedKeys().toMutableSet()
        next += sourceKeys
        writeOrganizedKeys(next)
    }

    @Synchronized
    fun moveBackToUnorganized(sourceKeys: Collection<String>) {
        if (sourceKeys.isEmpty()) return
        val next = loadOrganizedKeys().toMutableSet()
        // Keys that are not in the set are ignored: with {a, b, c} stored, removing [b, d] leaves
        // {a, c}.
        next.removeAll(sourceKeys.toSet())
        writeOrganizedKeys(next)
    }

    @Synchronized
    fun compact(existingSourceKeys: Set<String>): Set<String> {
        val compactedOrganized = loadOrganizedKeys()
            .filterTo(mutableSetOf()) { it in existingSourceKeys }
        // Written back even when nothing was filtered out.
        writeOrganizedKeys(compactedOrganized)

        val activeSession = loadSession()
        if (activeSession == null) {
            return compactedOrganized
        }

        val compactedBatch = activeSession.batchSourceKeys
            .filter { it in existingSourceKeys }
        // With batch [a, b, c], picked {b, c} and existing {a, c}, the session becomes batch [a,
        // c] and picked {c}. An empty batch clears the session, and an unchanged batch saves
        // nothing.
        if (compactedBatch.isEmpty()) {
            clearSession()
            return compactedOrganized
        }
        if (compactedBatch.size != activeSession.batchSourceKeys.size) {
            val compactedPicked = activeSession.pickedSourceKeys
                .filterTo(mutableSetOf()) { it in compactedBatch }
            saveSession(
                activeSession.copy(
                    batchSourceKeys = compactedBatch,
                    pickedSourceKeys = compactedPicked
                )
            )
        }
        return compactedOrganized
    }

    fun loadSession(): PhoneOrganizerSession? {
        // A missing or empty batch means there is no session, and the other session keys are not
        // read.
        val batchSourceKeys = decodeList(prefs.getString(KEY_BATCH, null))
        if (batchSourceKeys.isEmpty()) {
            return null
        }
        val pickModeName = prefs.getString(KEY_PICK_MODE, PhoneOrganizerPickMode.DELETE_SELECTED.name)
        // A missing or unknown mode name falls back to DELETE_SELECTED instead of failing.
        val pickMode = runCatching {
            PhoneOrganizerPickMode.valueOf(pickModeName.orEmpty())
        }.getOrDefault(PhoneOrganizerPickMode.DELETE_SELECTED)
        val rawPickedSourceKeys = decodeList(prefs.getString(KEY_PICKED, null)).toSet()
        // A missing version key is read as version 1, the old selection meaning.
        val semanticsVersion = prefs.getInt(KEY_SELECTION_SEMANTICS_VERSION, 1)
        val pickedSourceKeys = PhoneOrganizerPolicy.migratePickedKeysToDeleteSelection(
            batchSourceKeys = batchSourceKeys,
            legacyPickMode = pickMode,
            legacyPickedSourceKeys = rawPickedSourceKeys,
            selectionSemanticsVersion = semanticsVersion
        )
        // The returned session is always in DELETE_SELECTED mode, with picked keys already
        // converted by the policy.
        val session = PhoneOrganizerSession(
            batchSourceKeys = batchSourceKeys,
            pickMode = PhoneOrganizerPickMode.DELETE_SELECTED,
            pickedSourceKeys = pickedSourceKeys,
            startedAtEpochMillis = prefs.getLong(KEY_STARTED_AT, 0L)
        )
        // Writes back only when the stored form differs from the migrated one. Because saveSession
        // stamps version 2, this migration runs once per stored session.
        if (semanticsVersion < 2 ||
            pickMode != PhoneOrganizerPickMode.DELETE_SELECTED ||
            rawPickedSourceKeys != pickedSourceKeys
        ) {
            saveSession(session)
        }
        return session
    }

    /**
     * An empty photo list returns null and leaves any stored session untouched. The batch keeps
     * the order of photos.
     */
    fun startSession(photos: List<RecentPhoto>): PhoneOrganizerSession? {
        if (photos.isEmpty()) {
            return null
        }
        return PhoneOrganizerSession(
            batchSourceKeys = photos.map { it.sourceKey },
            pickMode = PhoneOrganizerPickMode.DELETE_SELECTED,
            pickedSourceKeys = emptySet(),
            startedAtEpochMillis = System.currentTimeMillis()
        ).also(::saveSession)
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously; every
     * save marks the data as semantics version 2.
     */
    fun saveSession(session: PhoneOrganizerSession) {
        prefs.edit()
            .putString(KEY_BATCH, encodeList(session.batchSourceKeys))
            .putString(KEY_PICK_MODE, session.pickMode.name)
            .putString(KEY_PICKED, encodeList(session.pickedSourceKeys.toList()))
            .putLong(KEY_STARTED_AT, session.startedAtEpochMillis)
            .putInt(KEY_SELECTION_SEMANTICS_VERSION, 2)
            .apply()
    }

    fun clearSession() {
        prefs.edit()
            .remove(KEY_BATCH)
            .remove(KEY_PICK_MODE)
            .remove(KEY_PICKED)
            .remove(KEY_STARTED_AT)
            .remove(KEY_SELECTION_SEMANTICS_VERSION)
            .apply()
    }

    @Synchronized
    fun clearForSourceKeys(sourceKeys: Collection<String>) {
        // Blank keys are ignored, and input made only of blanks returns without touching either
        // store.
        val sourceKeySet = sourceKeys
            .asSequence()
            .filter { it.isNotBlank() }
            .toSet()
        if (sourceKeySet.isEmpty()) {
            return
        }
        val nextOrganized = loadOrganizedKeys()
            .filterTo(mutableSetOf()) { it !in sourceKeySet }
        writeOrganizedKeys(nextOrganized)

        val session = loadSession() ?: return
        val nextBatch = session.batchSourceKeys
            .filterNot { it in sourceKeySet }
        if (nextBatch.isEmpty()) {
            clearSession()
            return
        }
        // Picked keys are trimmed to those still in the batch, so a selection never points outside
        // it.
        val nextPicked = session.pickedSourceKeys
            .filterTo(mutableSetOf()) { it in nextBatch }
        saveSession(
            session.copy(
                batchSourceKeys = nextBatch,
                pickedSourceKeys = nextPicked
            )
        )
    }

    @Synchronized
    fun resetAll() {
        writeOrganizedKeys(emptySet())
        clearSession()
    }

    /**
     * Newline-joined; decodeList splits on lines and drops blank entries, so a blank key does not
     * survive a round trip.
     */
    private fun encodeList(values: List<String>): String {
        return values.joinToString(separator = "\n")
    }

    private fun writeOrganizedKeys(sourceKeys: Set<String>) {
        val stream = organizedFile.startWrite()
        try {
            // Only flushed here; finishWrite syncs and closes the stream itself.
            val writer = stream.bufferedWriter(Charsets.UTF_8)
            // Sorting makes the file contents independent of set iteration order.
            sourceKeys.asSequence().sorted().forEach { sourceKey ->
                writer.write(sourceKey)
                writer.newLine()
            }
            writer.flush()
            organizedFile.finishWrite(stream)
        } catch (throwable: Throwable) {
            organizedFile.failWrite(stream)
            throw throwable
        }
    }

    private fun decodeList(value: String?): List<String> {
        if (value.isNullOrEmpty()) {
            return emptyList()
        }
        return value.lineSequence().filter { it.isNotBlank() }.toList()
    }

    companion object {
        /**
         * These names locate data already stored on devices; renaming one leaves the existing data
         * unread.
         */
        private const val PREFS_NAME = "bpf_phone_organizer_v1"
        private const val ORGANIZED_FILE_NAME = "phone_organized_source_keys_v1.txt"
        private const val KEY_BATCH = "active_batch_source_keys"
        private const val KEY_PICKED = "active_picked_source_keys"
        private const val KEY_PICK_MODE = "active_pick_mode"
        private const val KEY_STARTED_AT = "active_started_at_epoch_millis"
        private const val KEY_SELECTION_SEMANTICS_VERSION = "active_selection_semantics_version"
    }
}
