package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/**
 * Locally stored review choices, keyed by photo source key.
 *
 * It is a user editing record, not an authority on the current MediaStore
 * object: a scan joins it against a fresh device snapshot.
 */
class F22SpaceReviewPlan(context: Context) {
    private val file = AtomicFile(File(context.applicationContext.filesDir, "f22_space_review_choices_v1.json"))

    @Synchronized fun read(): Map<String, F22Choice> {
        if (!file.baseFile.exists()) return emptyMap()
        val root = JSONObject(file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
        // A missing or different schema throws instead of reading as empty, so recordMany and
        // forgetMany fail rather than overwrite that file.
        require(root.optInt("schema", -1) == 1) { "unknown_f22_review_schema" }
        val stored = root.optJSONObject("choices") ?: error("invalid_f22_review_choices")
        val out = linkedMapOf<String, F22Choice>()
        val names = stored.keys()
        while (names.hasNext()) {
            val key = names.next()
            // Unknown choice names are dropped here and disappear on the next write.
            F22Choice.entries.firstOrNull { it.name == stored.optString(key) }?.let { out[key] = it }
        }
        return out
    }

    @Synchronized fun record(sourceKey: String, choice: F22Choice) {
        recordMany(mapOf(sourceKey to choice))
    }

    @Synchronized fun recordMany(changes: Map<String, F22Choice>) {
        if (changes.isEmpty()) return
        val merged = read().toMutableMap()
        merged.putAll(changes)
        writeAll(merged)
    }

    @Synchronized fun forgetMany(keys: Set<String>): Int {
        if (keys.isEmpty()) return 0
        val merged = read().toMutableMap()
        val removed = keys.count { merged.remove(it) != null }
        if (removed > 0) writeAll(merged)
        return removed
    }

    /**
     * Replaces every stored choice with REVIEW for the given unresolved stage
     * keys and returns how many choices were stored before.
     */
    @Synchronized fun resetForNewJob(unresolvedStageKeys: Set<String>): Int {
        val previous = read()
        // All earlier choices are discarded, not merged. Only the given stage keys survive, as
        // REVIEW.
        writeAll(unresolvedStageKeys.associateWith { F22Choice.REVIEW })
        return previous.size
    }

    private fun writeAll(choices: Map<String, F22Choice>) {
        val root = JSONObject().apply {
            put("schema", 1)
            put("saved_at", System.currentTimeMillis())
            put("choices", JSONObject().apply {
                choices.forEach { (key, choice) -> put(key, choice.name) }
            })
        }
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        val output = file.startWrite()
        try {
            output.write(bytes)
            file.finishWrite(output)
        } catch (error: Exception) {
            // Abandons the partial write so the previous file stays readable.
            file.failWrite(output)
            throw error
        }
    }
}
