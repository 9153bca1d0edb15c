/*
 * Builds a summary of an organize run from the compression and delete journals and writes it
 * atomically as schema-1 JSON. It keeps the summary until acknowledgeLast deletes it. Both finish
 * paths summarize before anything is discarded. Only the completion path then drops COMPLETE
 * journals and clears review confirmations. All public methods share one lock.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.util.AtomicFile
import java.io.File
import org.json.JSONObject

/**
 * Keeps the summary of the last organize run (ended by the user or completed) until the user
 * acknowledges it.
 */
class F22OrganizeFinish(context: Context) {
    private val app = context.applicationContext
    /**
     * AtomicFile keeps the previous summary readable if a write dies partway.
     */
    private val file = AtomicFile(File(app.filesDir, "f22_organize_finish_v1.json"))

    data class Outcome(
        val total: Int,
        val examined: Int,
        val compressed: Int,
        val deleted: Int,
        val skipped: Int,
        val savedBytes: Long,
        val stopped: Boolean,
        val finishedAtEpochMillis: Long,
    )

    /** The user ended the run: the task journals stay, so finished results are kept. */
    @Synchronized fun finishFromService(): Outcome = save(summarize(stopped = true))

    /** Records the finished run and drops the COMPLETE journals, so a new plan can start. */
    @Synchronized fun finishAfterCompletion(): Outcome {
        // Saved first, because the summary reads the journals that the next lines may discard.
        val outcome = save(summarize(stopped = false))
        val comp = F22CompressionExecution(app)
        val del = F22DeleteExecution(app)
        // A journal in any other phase stays, so unfinished work is not lost.
        if (comp.load()?.phase == F22CompressionExecution.Phase.COMPLETE) comp.discard()
        if (del.load()?.phase == F22DeleteExecution.Phase.COMPLETE) del.discard()
        F22ReviewConfirmationStore(app).clear()
        return outcome
    }

    /**
     * Throws on a schema mismatch or a missing field rather than returning a partial Outcome.
     */
    @Synchronized fun lastResult(): Outcome? {
        if (!file.baseFile.exists()) return null
        val json = JSONObject(file.openRead().bufferedReader(Charsets.UTF_8).use { it.readText() })
        // optInt gives 0 when the key is absent, so a file without a schema field also fails.
        require(json.optInt("schema") == 1) { "unknown_f22_finish_schema" }
        return Outcome(
            json.getInt("total"), json.getInt("examined"), json.getInt("compressed"), json.getInt("deleted"),
            json.getInt("skipped"), json.getLong("saved"), json.getBoolean("stopped"), json.getLong("finishedAt"),
        )
    }

    /** Once acknowledged, lastResult returns null. */
    @Synchronized fun acknowledgeLast() {
        file.delete()
    }

    /**
     * Example: compression with completed 3, skipped 1 and total 5, and delete with deleted 2,
     * skipped 0 and originalTotal 4, give total 9, skipped 1 and examined 6. A missing journal
     * counts as zeros.
     */
    private fun summarize(stopped: Boolean): Outcome {
        val comp = F22CompressionExecution(app).load()
        val del = F22DeleteExecution(app).load()
        val compressed = comp?.completed ?: 0
        val deleted = del?.deleted ?: 0
        val skipped = (comp?.skipped ?: 0) + (del?.skipped ?: 0)
        return Outcome(
            total = (comp?.total ?: 0) + (del?.originalTotal ?: 0),
            examined = compressed + deleted + skipped,
            compressed = compressed,
            deleted = deleted,
            skipped = skipped,
            savedBytes = (comp?.savedBytes ?: 0L) + (del?.releasedBytes ?: 0L),
            stopped = stopped,
            finishedAtEpochMillis = System.currentTimeMillis(),
        )
    }

    private fun save(outcome: Outcome): Outcome {
        val json = JSONObject().put("schema", 1).put("total", outcome.total).put("examined", outcome.examined)
            .put("compressed", outcome.compressed).put("deleted", outcome.deleted).put("skipped", outcome.skipped)
            .put("saved", outcome.savedBytes).put("stopped", outcome.stopped).put("finishedAt", outcome.finishedAtEpochMillis)
        val output = file.startWrite()
        try {
            output.write(json.toString().toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            // Drops the partial write, so the previous file stays in place, and the error reaches
            // the caller.
            file.failWrite(output)
            throw error
        }
        return outcome
    }
}
