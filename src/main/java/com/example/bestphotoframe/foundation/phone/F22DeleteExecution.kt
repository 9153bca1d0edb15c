/*
 * Runs a resumable deletion of photos through Android's system delete confirmation and keeps its
 * progress in a JSON journal, so a job survives the process being killed. beginFromConfirmedPlan
 * turns a freshly scanned plan, which must match the stored Review confirmation, into rows.
 * prepareNext picks a batch of still-unchanged rows and returns the delete request.
 * finishSystemDialog or reconcileAfterReopen then checks MediaStore to see which rows in that
 * batch are really gone. Each change of the job loads the journal, builds a new State and writes
 * it back through store. The public methods are synchronized on the instance.
 */
package com.example.bestphotoframe.foundation.phone

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class F22DeleteExecution(context: Context) {
    private val app = context.applicationContext
    private val resolver = app.contentResolver
    /**
     * AtomicFile keeps the previous file until finishWrite succeeds, so an interrupted write still
     * leaves the last complete journal readable.
     */
    private val journal = AtomicFile(File(app.filesDir, "f22_delete_execution_v1.json"))
    /**
     * This is the largest number of URIs handed to one createDeleteRequest. Rows beyond it wait
     * for a later prepareNext.
     */
    private val maxApprovalItems = 500

    enum class Phase { READY, WAITING_SYSTEM, PAUSED, COMPLETE }

    /**
     * Size and modification time are taken when the plan is confirmed. prepareNext compares them
     * with the live MediaStore values to reject items that changed since then.
     */
    data class Row(val sourceKey: String, val uri: String, val size: Long, val modified: Long)

    /**
     * The remaining list still contains the rows whose keys are in awaiting, the keys sent to the
     * current system dialog. originalTotal is fixed when the job is created.
     */
    data class State(
        val phase: Phase,
        val remaining: List<Row>,
        val awaiting: Set<String> = emptySet(),
        val originalTotal: Int,
        val deleted: Int = 0,
        val skipped: Int = 0,
        val releasedBytes: Long = 0,
        val message: String = ""
    ) { val remainingCount: Int; get() = remaining.size }

    /**
     * Returns null when no journal exists. A missing required field throws a JSONException, and
     * counters that are absent default to zero.
     */
    @Synchronized fun load(): State? {
        if (!journal.baseFile.exists()) return null
        val json = JSONObject(journal.openRead().bufferedReader().use { it.readText() })
        require(json.optInt("schema") == 1) { "unknown_f22_delete_job_schema" }
        val remaining = json.getJSONArray("remaining").let { array ->
            (0 until array.length()).map { index ->
                array.getJSONObject(index).let { Row(it.getString("key"), it.getString("uri"), it.getLong("size"), it.getLong("modified")) }
            }
        }
        // A journal without an awaiting array loads with an empty set.
        val awaiting = (json.optJSONArray("awaiting") ?: JSONArray()).let { array ->
            (0 until array.length()).mapTo(LinkedHashSet()) { array.getString(it) }
        }
        return State(
            phase = Phase.valueOf(json.getString("phase")), remaining = remaining,
            awaiting = awaiting, originalTotal = json.getInt("total"),
            deleted = json.optInt("deleted"), skipped = json.optInt("skipped"),
            releasedBytes = json.optLong("released"), message = json.optString("message")
        )
    }

    /** Drops the journal; the next job starts from a new confirmed plan. */
    @Synchronized fun discard() { journal.delete() }

    /**
     * Returns the state it was given, so callers can persist and return in one expression. If the
     * write fails, failWrite keeps the old file and the exception propagates, so no unsaved state
     * is returned.
     */
    @Synchronized private fun store(state: State): State {
        val json = JSONObject().apply {
            put("schema", 1); put("phase", state.phase.name); put("total", state.originalTotal)
            put("deleted", state.deleted); put("skipped", state.skipped); put("released", state.releasedBytes)
            put("message", state.message); put("awaiting", JSONArray().also { it ->
                state.awaiting.forEach { value: String -> it.put(value) }
            })
            put("remaining", JSONArray().also { array ->
                state.remaining.forEach { array.put(JSONObject().apply {
                    put("key", it.sourceKey); put("uri", it.uri); put("size", it.size); put("modified", it.modified)
                }) }
            })
        }
        val output = journal.startWrite()
        try { output.write(json.toString().toByteArray()); journal.finishWrite(output); return state }
        catch (failure: Exception) { journal.failWrite(output); throw failure }
    }

    /**
     * Starts from the whole persisted Review plan when onlyKeys is null, otherwise
     * only from the selected keys, which must all still be present in the plan.
     */
    @Synchronized fun beginFromConfirmedPlan(onlyKeys: Set<String>? = null): State {
        // MediaStore.createDeleteRequest needs API level 30.
        require(Build.VERSION.SDK_INT >= 30) { "android_11_required" }
        // An unfinished job blocks a new one, while a COMPLETE journal is simply overwritten.
        load()?.takeIf { it.phase != Phase.COMPLETE }?.let { throw IllegalArgumentException("unfinished_delete_job_resume_first") }
        val plan = F22SpaceAnalyzer(app).scan()
        require(F22ReviewConfirmationStore(app).matches(plan)) { "review_plan_changed_reconfirm" }
        if (onlyKeys != null) {
            require(onlyKeys.isNotEmpty()) { "empty_selected_scope" }
            // Every selected key must still be in the plan. For example, three selected keys with
            // one gone from the scan give a count of 2 instead of 3, and the call fails.
            require(plan.count { onlyKeys.contains(it.photo.sourceKey) } == onlyKeys.size) { "selected_scope_changed_reconfirm" }
        }
        val jobRows = plan.asSequence()
            .filter { it.choice == F22Choice.DELETE && !it.protected && (onlyKeys == null || it.photo.sourceKey in onlyKeys) }
            .map { Row(it.photo.sourceKey, it.photo.uri.toString(), it.photo.sizeBytes, it.photo.dateModifiedEpochSeconds) }
            .toList()
        require(jobRows.isNotEmpty()) { "no_confirmed_delete_items" }
        // Every row must point into MediaStore and have a positive size.
        require(jobRows.all { it.uri.startsWith("content://media/") && it.size > 0 }) { "invalid_media_reference" }
        return store(State(Phase.READY, jobRows, originalTotal = jobRows.size, message = "已确认，等待系统删除授权"))
    }

    /**
     * Returns the live size and modification time, or null when the query finds no row. The cursor
     * indices follow the projection order, and a null cursor throws.
     */
    private fun stateOf(row: Row): Pair<Long, Long>? {
        val cursor = resolver.query(Uri.parse(row.uri), arrayOf(MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED), null, null, null)
            ?: error("media_query_returned_null")
        return cursor.use {
            if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null
        }
    }

    /**
     * An absent row is what counts as deleted. Exceptions from the query reach the caller.
     */
    private fun missing(row: Row): Boolean = stateOf(row) == null

    /**
     * An unresolved system confirmation is never treated as approved; the job
     * pauses until the user prepares the next system confirmation.
     */
    @Synchronized fun reconcileAfterReopen(): State? {
        val current = load() ?: return null
        // Only a job waiting on the system dialog needs checking. Any other phase is returned
        // unchanged and nothing is written.
        return if (current.phase == Phase.WAITING_SYSTEM) reconcile(current, userApproved = false, interrupted = true) else current
    }

    @Synchronized fun finishSystemDialog(approved: Boolean): State {
        val current = load() ?: throw IllegalArgumentException("no_delete_job")
        require(current.phase == Phase.WAITING_SYSTEM) { "no_system_dialog_awaited" }
        return reconcile(current, approved, interrupted = false)
    }

    /**
     * Rows not in awaiting are always kept. An awaited row confirmed missing counts as deleted and
     * adds its size to the released bytes. Otherwise, after an approval that was not interrupted,
     * the row is dropped and counted as still present or unverifiable; after a cancel or an
     * interruption it stays for a later batch. Example: three awaited rows are approved, two are
     * gone and one is present, which gives deleted 2 and skipped 1.
     */
    private fun reconcile(current: State, userApproved: Boolean, interrupted: Boolean): State {
        var deleted = 0; var notDeleted = 0; var failed = 0; var changed = 0L
        val remaining = current.remaining.filterNot { row ->
            if (row.sourceKey !in current.awaiting) return@filterNot false
            val verified = runCatching { missing(row) }
            when {
                verified.isSuccess && verified.getOrThrow() -> { deleted++; changed += row.size; true }
                !interrupted && userApproved -> { if (verified.isFailure) failed++ else notDeleted++; true }
                else -> false
            }
        }
        // A cancel or an interruption always pauses, even when nothing remains, so COMPLETE comes
        // only from an approved, uninterrupted dialog that leaves no rows.
        val state = when {
            interrupted -> Phase.PAUSED
            !userApproved -> Phase.PAUSED
            remaining.isEmpty() -> Phase.COMPLETE
            else -> Phase.READY
        }
        val message = when {
            interrupted -> "系统确认中断；已核验删除 $deleted 张，剩余保留待用户继续"
            !userApproved -> "系统确认已取消；已删除 $deleted 张，其他原图未自动删除"
            else -> "本批核实删除 $deleted 张；未删除 $notDeleted 张、无法核验 $failed 张（已跳过）"
        }
        // awaiting is cleared in every outcome, so one dialog result is never reconciled twice,
        // and skipped grows only after an approval.
        return store(current.copy(
            phase = state,
            remaining = remaining,
            awaiting = emptySet(),
            deleted = current.deleted + deleted,
            skipped = current.skipped + if (!interrupted && userApproved) notDeleted + failed else 0,
            releasedBytes = current.releasedBytes + changed,
            message = if (remaining.isEmpty() && userApproved && !interrupted) "删除任务已检查完毕；$message" else message
        ))
    }

    /**
     * Walks remaining in order and collects up to the cap of rows that are not among the organized
     * keys and whose live size and time still match. Failing rows are dropped and counted as
     * skipped, and rows after the cap are kept untouched. Example: with 600 rows where row 3
     * changed, the chunk holds 500 rows, skipped is 1 and 599 rows stay.
     */
    @Synchronized fun prepareNext(): Pair<State, PendingIntent?> {
        val current = load() ?: throw IllegalArgumentException("no_delete_job")
        require(current.phase == Phase.READY || current.phase == Phase.PAUSED) { "delete_job_not_resumable" }
        val organized = PhoneOrganizerStore(app).loadOrganizedKeys()
        val chunk = mutableListOf<Row>()
        var skipped = 0
        // Rows of the chunk stay in remaining until reconcile verifies them; unusable rows are dropped.
        val residual = current.remaining.filter { row ->
            if (chunk.size >= maxApprovalItems) return@filter true
            // A query failure marks the row unusable instead of aborting the batch.
            val usable = runCatching {
                row.sourceKey !in organized && row.uri.startsWith("content://media/") && stateOf(row) == (row.size to row.modified)
            }.getOrDefault(false)
            if (usable) chunk += row else { skipped++ }
            usable
        }
        // With no usable row the job finishes at once and no intent is returned.
        if (chunk.isEmpty()) {
            val message = "没有可安全提交的照片，异常项已跳过"
            return store(current.copy(phase = Phase.COMPLETE, remaining = emptyList(), skipped = current.skipped + skipped, message = message)) to null
        }
        // The journal moves to WAITING_SYSTEM before the intent reaches the caller, so a restart
        // during the dialog is handled by reconcileAfterReopen. The caller reports the dialog
        // result through finishSystemDialog.
        val intent = MediaStore.createDeleteRequest(resolver, chunk.map { Uri.parse(it.uri) })
        return store(current.copy(
            phase = Phase.WAITING_SYSTEM,
            remaining = residual, awaiting = chunk.mapTo(LinkedHashSet()) { it.sourceKey },
            skipped = current.skipped + skipped,
            message = "等待 Android 系统确认删除 ${chunk.size} 项"
        )) to intent
    }
}
