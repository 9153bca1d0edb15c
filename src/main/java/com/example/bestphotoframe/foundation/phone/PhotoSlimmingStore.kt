/*
 * Persists photo-slimming state in two kinds of storage: a single pending batch as JSON in private
 * SharedPreferences, and two growing sets of string keys (slimmed and no-benefit) as
 * newline-separated text files written through AtomicFile. Every public method is @Synchronized on
 * the instance, so an add's read-merge-write cannot interleave with another call on the same
 * store. Loads swallow parse and IO failures and return null or an empty set. Key-file writes roll
 * back and rethrow.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

internal class PhotoSlimmingStore(
    context: Context
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * AtomicFile writes through a separate file, so a reader sees either the old list or the new
     * one.
     */
    private val noBenefitFile = AtomicFile(File(context.filesDir, NO_BENEFIT_KEYS_FILE))
    private val slimmedFile = AtomicFile(File(context.filesDir, SLIMMED_KEYS_FILE))

    @Synchronized
    fun loadPendingBatch(): PhotoSlimmingPendingBatch? {
        // A missing key means no batch is pending.
        val raw = prefs.getString(KEY_PENDING, null) ?: return null
        // A malformed string or any missing item field makes getString/getLong throw, and
        // runCatching then turns the whole batch into null rather than a partial list.
        return runCatching {
            val json = JSONObject(raw)
            // An absent "items" array yields a batch with an empty list, not null.
            val items = json.optJSONArray("items") ?: JSONArray()
            val parsed = buildList {
                for (index in 0 until items.length()) {
                    val item = items.getJSONObject(index)
                    add(
                        PhotoSlimmingPendingItem(
                            originalUri = item.getString("originalUri"),
                            originalSourceKey = item.getString("originalSourceKey"),
                            originalDisplayName = item.getString("originalDisplayName"),
                            originalSizeBytes = item.getLong("originalSizeBytes"),
                            originalDateModifiedEpochSeconds = item.getLong("originalDateModified"),
                            dateTakenMillis = item.getLong("dateTakenMillis"),
                            stagedUri = item.getString("stagedUri"),
                            stagedSizeBytes = item.getLong("stagedSizeBytes")
                        )
                    )
                }
            }
            PhotoSlimmingPendingBatch(
                createdAtEpochMillis = json.optLong("createdAt", 0L),
                items = parsed
            )
        }.getOrNull()
    }

    @Synchronized
    fun savePendingBatch(batch: PhotoSlimmingPendingBatch) {
        val items = JSONArray()
        batch.items.forEach { item ->
            items.put(
                JSONObject()
                    .put("originalUri", item.originalUri)
                    .put("originalSourceKey", item.originalSourceKey)
                    .put("originalDisplayName", item.originalDisplayName)
                    .put("originalSizeBytes", item.originalSizeBytes)
                    .put("originalDateModified", item.originalDateModifiedEpochSeconds)
                    .put("dateTakenMillis", item.dateTakenMillis)
                    .put("stagedUri", item.stagedUri)
                    .put("stagedSizeBytes", item.stagedSizeBytes)
            )
        }
        // commit is synchronous, so the batch is stored when this returns. The key names must
        // match those read in loadPendingBatch, e.g. "originalDateModified" for the epoch-seconds
        // field.
        prefs.edit()
            .putString(
                KEY_PENDING,
                JSONObject()
                    .put("version", 1)
                    .put("createdAt", batch.createdAtEpochMillis)
                    .put("items", items)
                    .toString()
            )
            .commit()
    }

    @Synchronized
    fun clearPendingBatch() {
        prefs.edit().remove(KEY_PENDING).commit()
    }

    @Synchronized
    fun loadSlimmedKeys(): Set<String> {
        return runCatching {
            // A missing file means nothing has been recorded yet. Read errors also fall back to an
            // empty set through getOrDefault.
            if (!slimmedFile.baseFile.exists()) {
                emptySet()
            } else {
                slimmedFile.openRead().bufferedReader().useLines { lines ->
                    lines
                        .filter { it.isNotBlank() }
                        .toSet()
                }
            }
        }.getOrDefault(emptySet())
    }

    @Synchronized
    fun addSlimmedKeys(keys: Collection<String>) {
        if (keys.isEmpty()) return
        // The whole file is rewritten on each call. For example, file {a, c} plus keys [b, a]
        // writes a, b, c.
        val merged = loadSlimmedKeys().toMutableSet().apply { addAll(keys) }
        val out = slimmedFile.startWrite()
        try {
            // The stream is left open here; finishWrite syncs and closes it.
            val writer = out.bufferedWriter()
            // Sorting keeps the file deterministic. Order carries no meaning on load, which builds
            // a set.
            merged.asSequence()
                .sorted()
                .forEach { key ->
                    writer.write(key)
                    writer.newLine()
                }
            // Without this flush, text still buffered in the writer would be lost when finishWrite
            // closes the underlying stream.
            writer.flush()
            slimmedFile.finishWrite(out)
        } catch (e: Exception) {
            // Discards the partial output so the previous list stays intact; the exception still
            // reaches the caller.
            slimmedFile.failWrite(out)
            throw e
        }
    }

    @Synchronized
    fun loadNoBenefitKeys(): Set<String> {
        return runCatching {
            if (!noBenefitFile.baseFile.exists()) {
                emptySet()
            } else {
                noBenefitFile.openRead().bufferedReader().useLines { lines ->
                    lines
                        .filter { it.isNotBlank() }
                        .toSet()
                }
            }
        }.getOrDefault(emptySet())
    }

    @Synchronized
    fun addNoBenefitKeys(keys: Collection<String>) {
        if (keys.isEmpty()) return
        // Uses the same merge-and-rewrite steps as addSlimmedKeys, against the no-benefit file.
        val merged = loadNoBenefitKeys().toMutableSet().apply { addAll(keys) }
        val out = noBenefitFile.startWrite()
        try {
            // The stream is left open here; finishWrite syncs and closes it.
            val writer = out.bufferedWriter()
            merged.asSequence()
                .sorted()
                .forEach { key ->
                    writer.write(key)
                    writer.newLine()
                }
            writer.flush()
            noBenefitFile.finishWrite(out)
        } catch (e: Exception) {
            noBenefitFile.failWrite(out)
            throw e
        }
    }

    companion object {
        /**
         * Changing these names leaves existing stored data unread.
         */
        private const val PREFS_NAME = "bpf_photo_slimming_v1"
        private const val KEY_PENDING = "pending_batch"
        private const val SLIMMED_KEYS_FILE = "bpf_photo_slimmed_keys_v1.txt"
        private const val NO_BENEFIT_KEYS_FILE = "bpf_photo_no_benefit_keys_v1.txt"
    }
}
