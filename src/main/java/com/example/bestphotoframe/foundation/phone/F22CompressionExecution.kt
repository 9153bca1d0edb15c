/*
 * Runs a resumable job that replaces large gallery JPEGs with smaller re-encoded copies and asks
 * the system to delete the originals in batches. beginFromConfirmedPlan builds the rows from a
 * confirmed plan. prepareNext moves rows through staging and publishing, and returns a delete
 * PendingIntent once a batch is ready. After that request, finishSystemDialog reports the dialog
 * outcome, or reconcileAfterReopen handles it after a restart; either way reconcile marks a row
 * DONE only when its original is gone and its copy still verifies. Job state lives in a JSON
 * journal read by load and written by store, and every public method is synchronized on the
 * instance.
 */
package com.example.bestphotoframe.foundation.phone

import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.provider.MediaStore
import android.util.AtomicFile
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.roundToInt

/**
 * Keeps no job state in fields between calls; each entry point reloads the journal, so the rows
 * and counters seen are always those last stored.
 */
class F22CompressionExecution(context: Context) {
    /**
     * prepareNext accepts only READY and PAUSED; WAITING_SYSTEM means a delete request is
     * outstanding and only reconcile leaves it; any phase but COMPLETE blocks
     * beginFromConfirmedPlan.
     */
    enum class Phase { READY, WAITING_SYSTEM, PAUSED, COMPLETE }
    enum class Step { TODO, STAGED, PUBLISHED, DONE, SKIPPED }
    /**
     * size and modified are the original's values when the job began and are compared with the
     * media store before any delete; stageUri and stageBytes link the row to its compressed copy,
     * and key is how replaceRow and the awaiting set find it.
     */
    data class Row(
        val key: String,
        val uri: String,
        val size: Long,
        val modified: Long,
        val displayName: String,
        val stageUri: String = "",
        val stageBytes: Long = 0L,
        val step: Step = Step.TODO,
        val skipReason: String = "",
    )

    /**
     * awaiting holds the keys of the current delete request; savedBytes and completed accumulate
     * across batches, while skipped is recounted from the rows when prepareNext and reconcile
     * finish.
     */
    data class State(
        val phase: Phase,
        val rows: List<Row>,
        val awaiting: Set<String> = emptySet(),
        val savedBytes: Long = 0,
        val completed: Int = 0,
        val skipped: Int = 0,
        val message: String = "",
    ) {
        val total: Int get() = rows.size
        val remaining: Int get() = rows.count { it.step != Step.DONE && it.step != Step.SKIPPED }
    }

    private val app = context.applicationContext
    private val resolver = app.contentResolver
    // Persistent journal so an interrupted job can be resumed after the app is reopened.
    private val journal = AtomicFile(File(app.filesDir, "f22_compress_execution_v1.json"))
    private val tag = "BPF_F22_Compression"

    @Synchronized
    fun load(): State? {
        if (!journal.baseFile.exists()) return null
        val root = JSONObject(journal.openRead().bufferedReader().use { it.readText() })
        require(root.optInt("schema") == 1) { "invalid_f22_compression_schema" }
        val rows = root.getJSONArray("rows").let { array ->
            List(array.length()) { i ->
                val item = array.getJSONObject(i)
                Row(
                    key = item.getString("key"),
                    uri = item.getString("uri"),
                    size = item.getLong("size"),
                    modified = item.getLong("modified"),
                    displayName = item.getString("name"),
                    stageUri = item.optString("stage"),
                    stageBytes = item.optLong("stageBytes"),
                    step = Step.valueOf(item.optString("step", Step.TODO.name)),
                    skipReason = item.optString("skipReason"),
                )
            }
        }
        val awaiting = root.optJSONArray("awaiting").let { array ->
            buildSet { for (i in 0 until (array?.length() ?: 0)) add(array!!.getString(i)) }
        }
        return State(
            phase = Phase.valueOf(root.getString("phase")),
            rows = rows,
            awaiting = awaiting,
            savedBytes = root.optLong("saved"),
            completed = root.optInt("completed"),
            skipped = root.optInt("skipped"),
            message = root.optString("message"),
        )
    }

    /** Drops the journal; the next job starts from a new confirmed plan. */
    @Synchronized fun discard() { journal.delete() }

    /**
     * Serializes the whole state under the same keys load reads and replaces the journal through
     * AtomicFile; it returns its argument so callers can store and return in one expression.
     */
    @Synchronized private fun store(state: State): State {
        val root = JSONObject().put("schema", 1).put("phase", state.phase.name)
            .put("saved", state.savedBytes).put("completed", state.completed)
            .put("skipped", state.skipped).put("message", state.message)
            .put("awaiting", JSONArray(state.awaiting.toList()))
            .put("rows", JSONArray(state.rows.map { row ->
                JSONObject().put("key", row.key).put("uri", row.uri).put("size", row.size)
                    .put("modified", row.modified).put("name", row.displayName)
                    .put("stage", row.stageUri).put("stageBytes", row.stageBytes)
                    .put("step", row.step.name).put("skipReason", row.skipReason)
            }))
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        val out = journal.startWrite()
        try {
            out.write(bytes)
            journal.finishWrite(out)
        } catch (e: Exception) {
            // failWrite drops the partial new file, so the previous journal stays readable before
            // the exception is rethrown.
            journal.failWrite(out)
            throw e
        }
        return state
    }

    /**
     * Needs API 30, since createDeleteRequest exists from there, and re-scans so the plan must
     * still match what was confirmed. With onlyKeys, every selected key must still be in the fresh
     * plan: three keys of which one vanished count 2 and fail. Only COMPRESS items that are not
     * protected become rows, stored as READY.
     */
    @Synchronized fun beginFromConfirmedPlan(onlyKeys: Set<String>? = null): State {
        if (Build.VERSION.SDK_INT < 30) throw IllegalArgumentException("android_11_required")
        // Any stored job not COMPLETE, including PAUSED or WAITING_SYSTEM, blocks a new one until
        // it finishes or discard deletes the journal.
        load()?.takeIf { it.phase != Phase.COMPLETE }?.let { throw IllegalArgumentException("unfinished_compression_job_resume_first") }
        val plan = F22SpaceAnalyzer(app).scan()
        require(F22ReviewConfirmationStore(app).matches(plan)) { "plan_changed_reconfirm" }
        if (onlyKeys != null) {
            require(onlyKeys.isNotEmpty()) { "empty_selected_scope" }
            require(plan.count { it.photo.sourceKey in onlyKeys } == onlyKeys.size) { "selected_scope_changed_reconfirm" }
        }
        val rows = plan.filter {
            it.choice == F22Choice.COMPRESS && !it.protected &&
                (onlyKeys == null || it.photo.sourceKey in onlyKeys)
        }.map { Row(
            key = it.photo.sourceKey, uri = it.photo.uri.toString(), size = it.photo.sizeBytes,
            modified = it.photo.dateModifiedEpochSeconds, displayName = it.photo.displayName,
        ) }
        // An empty filtered list throws instead of storing a job with nothing to do.
        require(rows.isNotEmpty()) { "no_confirmed_compression_items" }
        return store(State(Phase.READY, rows, message = "准备压缩照片"))
    }

    // Returns the original's (size, modified) or null when it is no longer in the media store.
    private fun originalState(r: Row): Pair<Long, Long>? =
        (resolver.query(Uri.parse(r.uri), arrayOf(MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED), null, null, null)
            ?: throw IllegalStateException("original_media_query_unavailable")).use {
                // A null cursor throws rather than returning null, so callers can tell a missing
                // photo (null) from an unreadable query (exception).
                if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null
            }

    /**
     * True only for a media-store JPEG of at least 1 MiB that is not protected, not already a
     * BPF22_ copy, and whose current size and modification time equal the row's. The cheap checks
     * short-circuit before the query, which can throw, so callers wrap this in runCatching.
     */
    private fun snapshotOriginalSafe(r: Row, protected: Set<String>): Boolean =
        r.uri.startsWith("content://media/") && r.key !in protected &&
            !r.displayName.startsWith("BPF22_", true) && r.size >= 1_048_576L &&
            (r.displayName.endsWith(".jpg", true) || r.displayName.endsWith(".jpeg", true)) &&
            originalState(r) == r.size to r.modified

    private fun isJpeg(r: Row): Boolean = r.displayName.endsWith(".jpg", true) || r.displayName.endsWith(".jpeg", true)

    /**
     * Names which condition of snapshotOriginalSafe failed; when the cheap ones pass, it
     * re-queries and reports the original as missing, changed, or unreadable when the query
     * throws.
     */
    private fun snapshotSkipReason(r: Row, protected: Set<String>): String = when {
        r.key in protected -> "照片已标记决定保留"
        r.displayName.startsWith("BPF22_", true) -> "已处理的压缩副本不重复压缩"
        r.size < 1_048_576L -> "照片小于1MB，本次不压缩"
        !isJpeg(r) -> "照片不是支持的JPEG格式"
        !r.uri.startsWith("content://media/") -> "不是系统图库照片"
        else -> runCatching { originalState(r) }.fold(
            onSuccess = { if (it == null) "原图不在当前图库" else "原图大小或修改时间已变化" },
            onFailure = { "原图读取或权限失败" },
        )
    }

    // A stage is valid when it decodes, its length matches the recorded bytes and it is below 95% of the original.
    private fun stageValid(r: Row): Boolean {
        if (!r.stageUri.startsWith("content://media/") || r.stageBytes <= 0L) return false
        val uri = Uri.parse(r.stageUri)
        // An open or decode failure, or a null descriptor, makes the stage invalid.
        val descriptor = runCatching {
            resolver.openFileDescriptor(uri, "r")?.use { pfd ->
                pfd.statSize to BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }.let { options ->
                    BitmapFactory.decodeFileDescriptor(pfd.fileDescriptor, null, options)
                    options.outWidth > 0 && options.outHeight > 0
                }
            }
        }.getOrNull() ?: return false
        // statSize is -1 when the descriptor cannot report a length, so the SIZE column is read
        // instead; any failure there gives -1, which never matches because stageBytes is positive
        // here.
        val observedSize = if (descriptor.first >= 0L) descriptor.first else runCatching {
            resolver.query(uri, arrayOf(MediaStore.MediaColumns.SIZE), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getLong(0) else -1L
            } ?: -1L
        }.getOrDefault(-1L)
        // The limit uses integer arithmetic: a 4,000,000-byte original accepts stages up to
        // 3,799,999 bytes.
        return descriptor.second && observedSize == r.stageBytes &&
            observedSize > 0L && observedSize < r.size * 95 / 100
    }

    /**
     * Only a job left in WAITING_SYSTEM needs work; the dialog outcome is unknown then, so it is
     * reconciled as interrupted, which keeps surviving originals' rows PUBLISHED instead of
     * skipping them.
     */
    @Synchronized fun reconcileAfterReopen(): State? {
        val state = load() ?: return null
        return if (state.phase != Phase.WAITING_SYSTEM) state else reconcile(state, interrupted = true)
    }

    /**
     * A declined dialog counts as an interruption; an approved one lets reconcile skip rows whose
     * originals survived.
     */
    @Synchronized fun finishSystemDialog(approved: Boolean): State {
        val state = load() ?: throw IllegalArgumentException("missing_compress_job")
        require(state.phase == Phase.WAITING_SYSTEM) { "not_waiting_for_system" }
        return reconcile(state, interrupted = !approved)
    }

    /**
     * Checks only rows in awaiting. A missing original whose stage validates and finalizes becomes
     * DONE; a missing original with a bad stage counts as unsafe and stays unchanged. A surviving
     * or unqueryable original is skipped after approval but left PUBLISHED when interrupted, so
     * prepareNext can offer it again; an unqueryable one with a bad stage is also unsafe.
     */
    private fun reconcile(state: State, interrupted: Boolean): State {
        var verified = 0; var notRemoved = 0; var queryUnknown = 0; var unsafe = 0; var gained = 0L
        val rows = state.rows.map {
            if (it.key !in state.awaiting) return@map it
            val original = runCatching { originalState(it) }
            when {
                original.isFailure -> {
                    queryUnknown++
                    if (runCatching { stageValid(it) }.getOrDefault(false)) {
                        if (interrupted) it else it.copy(step = Step.SKIPPED, skipReason = "系统操作后原图无法核验，已确认暂存副本可读并保留")
                    } else { unsafe++; it }
                }
                original.getOrNull() == null -> {
                    val finalized = runCatching { stageValid(it) && finalizeStage(it) }.getOrDefault(false)
                    // A 5,000,000-byte original with a 1,800,000-byte stage adds 3,200,000 to
                    // gained; coerceAtLeast keeps a larger stage from subtracting.
                    if (finalized) { verified++; gained += (it.size - it.stageBytes).coerceAtLeast(0); it.copy(step = Step.DONE) } else { unsafe++; it }
                }
                else -> { notRemoved++; if (interrupted) it else it.copy(step = Step.SKIPPED, skipReason = "系统操作后原图仍存在，未计节省，副本已保留") }
            }
        }
        val done = rows.all { it.step == Step.DONE || it.step == Step.SKIPPED }
        val pausedForSafety = unsafe > 0
        val pause = interrupted || pausedForSafety
        val phase = when { unsafe > 0 -> Phase.PAUSED; done -> Phase.COMPLETE; pause -> Phase.PAUSED; else -> Phase.READY }
        val message = when {
            pausedForSafety -> "安全异常：${unsafe} 张原图已不可见但压缩副本无法核验，已停止，请保留记录"
            interrupted -> "系统授权取消或中断，已核验 ${verified} 张；原图不会自动重删"
            else -> "本批成功 ${verified} 张；原图未移除 ${notRemoved} 张、无法核验 ${queryUnknown} 张（均跳过）"
        }
        Log.i(tag, "reconcile verified=$verified notRemoved=$notRemoved queryUnknown=$queryUnknown unsafe=$unsafe interrupted=$interrupted")
        // skipped is recounted from rows while completed and savedBytes accumulate; clearing
        // awaiting detaches the rows from the finished request.
        val skippedRows = rows.count { it.step == Step.SKIPPED }
        return store(
            state.copy(
                phase = phase,
                rows = rows,
                awaiting = emptySet(),
                savedBytes = state.savedBytes + gained,
                completed = state.completed + verified,
                skipped = skippedRows,
                message = if (done && unsafe == 0 && !interrupted) "压缩整理完成；$message" else message,
            )
        )
    }

    /**
     * Renames the copy to the original's name with the BPF22_ prefix, which the snapshot checks
     * use to avoid compressing it again, clears IS_PENDING and re-validates; an update touching no
     * rows or any exception gives false.
     */
    private fun finalizeStage(r: Row): Boolean = runCatching {
        val uri = Uri.parse(r.stageUri)
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, "BPF22_" + r.displayName)
            put(MediaStore.Images.Media.IS_PENDING, 0)
        }
        resolver.update(uri, values, null, null) > 0 && stageValid(r)
    }.getOrDefault(false)

    /**
     * Validates, clears IS_PENDING so the copy becomes visible, then validates again; the copy
     * keeps its dot-prefixed stage name until finalizeStage renames it.
     */
    private fun publishStage(r: Row): Boolean = runCatching {
        if (!stageValid(r)) return@runCatching false
        val values = ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }
        resolver.update(Uri.parse(r.stageUri), values, null, null) > 0 && stageValid(r)
    }.getOrDefault(false)

    @Synchronized fun prepareNext(onProgress: (State) -> Unit = {}, shouldPause: () -> Boolean = { false }): Pair<State, PendingIntent?> {
        var state = load() ?: throw IllegalArgumentException("missing_compress_job")
        // WAITING_SYSTEM is rejected, so an outstanding request must be reconciled first.
        require(state.phase == Phase.READY || state.phase == Phase.PAUSED) { "compress_not_resumable" }
        val eligible = mutableListOf<Row>()
        // Keys marked as kept; they are checked at staging and again before a row joins the batch.
        val protected = PhoneOrganizerStore(app).loadOrganizedKeys()
        var examined = 0; var localSkipped = 0; var firstSkipReason = ""
        for (current in state.rows) {
            var row = current
            if (shouldPause() || eligible.size >= 30 || examined >= 80) break
            if (row.step == Step.DONE || row.step == Step.SKIPPED) continue
            if (row.step == Step.TODO) {
                examined++
                if (runCatching { snapshotOriginalSafe(row, protected) }.getOrDefault(false)) {
                    val madeResult = runCatching { makeStage(row) }
                    madeResult.exceptionOrNull()?.let { failure ->
                        Log.e(tag, "compress_exception id=${row.key.take(12)} type=${failure.javaClass.simpleName} detail=${failure.message.orEmpty()}")
                    }
                    if (madeResult.isSuccess) {
                        Log.i(
                            tag,
                            if (madeResult.getOrNull() == null) "prepare_result id=${row.key.take(12)} stage_not_accepted"
                            else "prepare_result id=${row.key.take(12)} stage_verified",
                        )
                    }
                    // makeStage writes the stage link into the journal and discardStage may clear
                    // it, so the journal's copy of the row is reread; a failed stage keeps
                    // whatever link remains there.
                    val latest = load()?.rows?.firstOrNull { it.key == row.key }
                    row = madeResult.getOrNull()?.copy(step = Step.STAGED) ?: (latest ?: row).copy(
                        step = Step.SKIPPED,
                        skipReason = "压缩未生成合格副本（收益、解码、编码或存储失败）",
                    )
                } else {
                    row = row.copy(step = Step.SKIPPED, skipReason = snapshotSkipReason(row, protected))
                }
                if (row.step == Step.SKIPPED) Log.i(tag, "item_skip id=${row.key.take(12)} reason=${row.skipReason}")
                // Row changes stay in memory here; the journal is written at the DONE branch and
                // at the end of the call, apart from makeStage's own reservation writes.
                state = replaceRow(state, row)
            }
            // A freshly staged row is published in the same iteration; a failed publish skips it
            // but keeps stageUri so the copy can still be traced.
            if (row.step == Step.STAGED) {
                row = if (publishStage(row)) {
                    row.copy(step = Step.PUBLISHED)
                } else row.copy(step = Step.SKIPPED, skipReason = "压缩副本发布或读取失败，保留关联等待核查")
                state = replaceRow(state, row)
            }
            if (row.step == Step.SKIPPED) {
                localSkipped++; if (firstSkipReason.isEmpty()) firstSkipReason = row.skipReason
            }
            if (row.step == Step.PUBLISHED) {
                val originalResult = runCatching { originalState(row) }
                // A failed query leaves the row PUBLISHED and out of the batch, which later makes
                // verifyRequired true.
                if (originalResult.isFailure) continue
                val original = originalResult.getOrNull()
                // An original that disappeared since publishing is finalized here and its savings
                // stored at once, without a delete request.
                if (original == null && stageValid(row) && finalizeStage(row)) {
                    row = row.copy(step = Step.DONE)
                    state = replaceRow(state, row)
                    state = store(state.copy(savedBytes = state.savedBytes + (row.size - row.stageBytes).coerceAtLeast(0), completed = state.completed + 1))
                } else if (original == row.size to row.modified && stageValid(row) &&
                    runCatching { snapshotOriginalSafe(row, protected) }.getOrDefault(false)
                ) eligible += row
            }
            // Progress is reported when the count of examined rows is a non-zero multiple of 10.
            if (examined > 0 && examined % 10 == 0) {
                val skipped = state.rows.count { it.step == Step.SKIPPED }
                onProgress(state.copy(skipped = skipped, message = "正在准备压缩：本轮检查 ${examined} 张"))
            }
        }
        // pendingUnverified counts rows not yet published; verifyRequired means published rows
        // exist but none made this batch.
        val pendingUnverified = state.rows.count { it.step == Step.TODO || it.step == Step.STAGED }
        val verifyRequired = state.rows.any { it.step == Step.PUBLISHED } && eligible.isEmpty()
        Log.i(tag, "prepare_chunk examined=$examined eligible=${eligible.size} skipped=${state.rows.count { it.step == Step.SKIPPED }} total=${state.total} awaiting=${state.awaiting.size}")
        val skipPart = if (localSkipped > 0) "；本轮跳过 ${localSkipped} 张（$firstSkipReason）" else ""
        // A pause stores READY rather than PAUSED, leaving no delete request outstanding, so the
        // next call simply continues.
        if (shouldPause()) {
            val paused = store(
                state.copy(phase = Phase.READY, skipped = state.rows.count { it.step == Step.SKIPPED }, message = "已保存本轮进度，正在暂停")
            ).also(onProgress)
            return paused to null
        }
        if (eligible.isEmpty()) {
            val phase = when {
                pendingUnverified == 0 && !verifyRequired -> Phase.COMPLETE
                pendingUnverified > 0 -> Phase.READY
                else -> Phase.PAUSED
            }
            return store(
                state.copy(
                    phase = phase,
                    skipped = state.rows.count { it.step == Step.SKIPPED },
                    message = when (phase) {
                        Phase.COMPLETE -> "压缩任务已检查完毕$skipPart"
                        Phase.READY -> "已检查一批$skipPart，继续下一批"
                        else -> "压缩副本待核验，已暂停，原图未主动删除"
                    },
                )
            ).also(onProgress) to null
        }
        // The delete request covers the originals' URIs, not the stages; awaiting keeps the keys
        // in batch order for reconcile.
        val uris = eligible.map { Uri.parse(it.uri) }
        val intent = MediaStore.createDeleteRequest(resolver, uris)
        state = state.copy(
            phase = Phase.WAITING_SYSTEM,
            awaiting = eligible.mapTo(linkedSetOf()) { it.key },
            skipped = state.rows.count { it.step == Step.SKIPPED },
            message = "压缩副本已保存，等待系统确认替换 ${eligible.size} 张$skipPart",
        )
        return store(state).also(onProgress) to intent
    }

    /**
     * Matches by key and returns a new State; every row with that key is replaced.
     */
    private fun replaceRow(state: State, replacement: Row): State = state.copy(
        rows = state.rows.map { if (it.key == replacement.key) replacement else it }
    )

    // Deletes an unusable stage and clears its link in the journal when it still points to that stage.
    private fun discardStage(uri: Uri, r: Row) {
        // A failed delete keeps the link and is only logged, so the journal still points at the
        // leftover copy.
        val deleted = runCatching { resolver.delete(uri, null, null) > 0 }.getOrDefault(false)
        if (deleted) runCatching {
            val current = load() ?: return@runCatching
            // The stageUri comparison keeps a newer stage link from being erased.
            current.rows.firstOrNull { it.key == r.key }?.takeIf { it.stageUri == uri.toString() }
                ?.let { store(replaceRow(current, it.copy(stageUri = "", stageBytes = 0L))) }
        } else Log.e(tag, "unverified_stage_cleanup_failed uri=$uri")
    }

    /**
     * Returns the row with stageUri and stageBytes set, or null when the photo is unsuitable or no
     * acceptable copy results. The image is decoded, turned upright, limited to a 3264-pixel long
     * edge, written as JPEG quality 82 into a pending media entry in the original's folder, and
     * given selected EXIF tags; a throw deletes any created stage before propagating.
     */
    private fun makeStage(r: Row): Row? {
        val uri = Uri.parse(r.uri)
        // EXIF is read once and reused for the XMP check, orientation and the tags copied to the
        // stage.
        val sourceExif = resolver.openInputStream(uri)?.use { input ->
            ExifInterface(input)
        } ?: run { Log.i(tag, "prepare_reject id=${r.key.take(12)} exif_read_unavailable"); return null }
        val xmp = sourceExif.getAttribute(ExifInterface.TAG_XMP).orEmpty().lowercase()
        // Motion photos and gain-map HDR images would lose their extra data when re-encoded.
        if (listOf("motionphoto", "microvideo", "hdrgm:", "gainmap").any(xmp::contains)) {
            Log.i(tag, "prepare_skip id=${r.key.take(12)} motion_or_gainmap")
            return null
        }
        val lower = r.displayName.lowercase()
        if (!lower.endsWith(".jpg") && !lower.endsWith(".jpeg")) return null
        // RELATIVE_PATH places the stage in the original's folder; without it the photo is not
        // staged.
        val relativePath = resolver.query(uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Largest power-of-two subsample (up to 32) that keeps the long edge at least 3264 px.
        var sample = 1
        // A 12000 x 9000 image: 12000/2 = 6000 passes so sample becomes 2, 12000/4 = 3000 fails,
        // so it decodes at 6000 x 4500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 3264 && sample < 32) sample *= 2
        val decoded = resolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            })
        } ?: return null
        var bitmap = decoded
        var stageUri: Uri? = null
        try {
            val orientation = sourceExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            val matrix = Matrix()
            // EXIF orientations 2 to 8 map to flips and rotations; 1 and unknown values leave the
            // matrix as identity.
            when (orientation) {
                2 -> matrix.setScale(-1f, 1f); 3 -> matrix.setRotate(180f); 4 -> matrix.setScale(1f, -1f)
                5 -> { matrix.setRotate(90f); matrix.postScale(-1f, 1f) }; 6 -> matrix.setRotate(90f)
                7 -> { matrix.setRotate(-90f); matrix.postScale(-1f, 1f) }; 8 -> matrix.setRotate(270f)
            }
            // createBitmap may return its input, so decoded is recycled only when a new bitmap
            // came back.
            if (!matrix.isIdentity) bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
                .also { if (it !== decoded) decoded.recycle() }
            val longEdge = maxOf(bitmap.width, bitmap.height)
            // Continuing the example, 6000 x 4500 scales by 3264/6000 = 0.544 to 3264 x 2448.
            if (longEdge > 3264) {
                val factor = 3264f / longEdge
                Bitmap.createScaledBitmap(bitmap, (bitmap.width * factor).roundToInt().coerceAtLeast(1),
                    (bitmap.height * factor).roundToInt().coerceAtLeast(1), true)
                    .also { if (it !== bitmap) { bitmap.recycle(); bitmap = it } }
            }
            val stats = StatFs(app.filesDir.path)
            // Needs twice the original's size plus 200 MiB free on the app's data volume: a
            // 5,000,000-byte original needs 219,715,200 bytes.
            if (stats.availableBytes < r.size * 2 + 200L * 1024 * 1024) {
                bitmap.recycle()
                return null
            }
            // IS_PENDING 1 keeps the new entry hidden from other apps until publishStage clears
            // it.
            stageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, ".bpf_f22_stage_${r.key.take(20)}.jpg")
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, relativePath)
                put(MediaStore.Images.Media.IS_PENDING, 1)
            })
            val target = stageUri ?: return null.also { bitmap.recycle() }
            // Record the stage in the journal before writing so it can be found again after a crash.
            val reserved = r.copy(stageUri = target.toString(), step = Step.STAGED)
            // stageBytes is still 0 in this reservation, so stageValid rejects the link until
            // prepareNext stores the measured size.
            store(replaceRow(load() ?: throw IllegalArgumentException("Required value was null."), reserved))
            val compressed = resolver.openOutputStream(target, "w")?.use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 82, out)
            } ?: false
            if (!compressed) {
                Log.i(tag, "prepare_reject id=${r.key.take(12)} codec_returned_false")
                bitmap.recycle()
                discardStage(target, r)
                return null
            }
            resolver.openFileDescriptor(target, "rw")?.use { pfd ->
                val destination = ExifInterface(pfd.fileDescriptor)
                listOf(ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
                    ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
                    ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_FOCAL_LENGTH,
                    ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_GPS_LATITUDE,
                    ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE,
                    ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
                    ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP,
                    ExifInterface.TAG_GPS_DATESTAMP).forEach { tag -> sourceExif.getAttribute(tag)?.let { destination.setAttribute(tag, it) } }
                // Pixels are already rotated, so the copy must not be rotated again.
                destination.setAttribute(ExifInterface.TAG_ORIENTATION, "1")
                destination.saveAttributes()
            }
            // The size is read after saveAttributes, which rewrites the file and may change its
            // length.
            val outputSize = resolver.openFileDescriptor(target, "r")?.use { it.statSize } ?: -1L
            // A 2,000,000-byte original rejects stages of 1,900,000 bytes or more.
            if (outputSize <= 0L || outputSize >= r.size * 95 / 100) {
                Log.i(tag, "prepare_skip id=${r.key.take(12)} output_size=$outputSize input_size=${r.size}")
                bitmap.recycle()
                discardStage(target, r)
                return null
            }
            val staged = reserved.copy(stageBytes = outputSize)
            // stageValid re-opens the copy, checks that it decodes and that its length equals
            // outputSize.
            if (!stageValid(staged)) {
                Log.i(tag, "prepare_skip id=${r.key.take(12)} stage_decode_or_length_failed")
                bitmap.recycle()
                discardStage(target, reserved)
                return null
            }
            bitmap.recycle()
            return staged
        } catch (error: Throwable) {
            bitmap.recycle()
            stageUri?.let { discardStage(it, r) }
            throw error
        }
    }
}
