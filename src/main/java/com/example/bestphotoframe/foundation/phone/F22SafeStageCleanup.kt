package com.example.bestphotoframe.foundation.phone

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** Cleans only compression staging files proven to be derived from supplied originals. */
internal class F22SafeStageCleanup(context: Context) {
    private val app = context.applicationContext
    private val resolver = app.contentResolver

    fun clean(comp: F22CompressionExecution.State?): Int {
        val stages = verifiedStages(comp)
        return cleanVerifiedStages(stages)
    }

    /** Validates the complete old-plan cleanup set as one all-or-nothing unit. */
    private fun verifiedStages(comp: F22CompressionExecution.State?): List<Stage> {
        // Rows with no stage URI or already DONE are skipped; a null state gives an empty list, so
        // clean returns 0.
        val unfinished = comp?.rows?.filter { it.stageUri.isNotBlank() && it.step != F22CompressionExecution.Step.DONE }
            .orEmpty()
        val stages = unfinished.map { row ->
            check(row.uri.startsWith("content://media/") && row.stageUri.startsWith("content://media/") && row.uri != row.stageUri) {
                "旧任务包含无法确认的文件地址"
            }
            val uri = Uri.parse(row.uri)
            // mediaSnapshot returns null for a vanished original, which never equals the stored
            // pair, so a deleted original also fails this check.
            check(mediaSnapshot(uri) == row.size to row.modified) {
                "旧任务有原图缺失或已变化，不能清除唯一可能的压缩副本；请先继续任务或人工核实"
            }
            Stage(Uri.parse(row.stageUri), row)
        }
        // The result is ignored; this runs the owner and name check on every stage before any
        // deletion, so one bad stage stops the whole cleanup.
        stages.forEach(::stagePresent)
        return stages
    }

    /** Deletes only the stages verified by [verifiedStages], re-checking each original first. */
    private fun cleanVerifiedStages(stages: List<Stage>): Int {
        var cleaned = 0
        stages.forEach { stage ->
            val originalUri = Uri.parse(stage.row.uri)
            // The original is checked again because it may have changed between verification and
            // this deletion.
            check(mediaSnapshot(originalUri) == stage.row.size to stage.row.modified) { "原图在清理过程中发生变化，已停止" }
            // A stage that is already gone is skipped and not counted.
            if (!stagePresent(stage)) return@forEach
            check(resolver.delete(stage.uri, null, null) == 1) { "无法清理旧暂存文件，任务记录已保留，请稍后重试" }
            check(!stagePresent(stage)) { "旧暂存文件删除后仍存在，停止重新开始" }
            cleaned++
        }
        return cleaned
    }

    /**
     * Returns false when the query finds no row and true when the row is owned by this app with a
     * matching name. It throws when a row exists but fails that check, or when the query returns
     * no cursor.
     */
    private fun stagePresent(stage: Stage): Boolean = resolver.query(
        stage.uri,
        arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.MediaColumns.OWNER_PACKAGE_NAME),
        null,
        null,
        null,
    )?.use { cursor ->
        if (!cursor.moveToFirst()) return@use false
        // A null column becomes an empty string, which cannot equal the package name, so the check
        // fails.
        val name = cursor.getString(0).orEmpty()
        val owner = cursor.getString(1).orEmpty()
        check(owner == app.packageName && F22StageMediaNames.matchesRow(name, stage.row.key)) {
            "旧压缩文件状态不符合预期，请保留原始任务记录"
        }
        true
    } ?: error("无法核验旧压缩暂存文件")

    /** Returns (size, modified) of the media row, or null when the row no longer exists. */
    private fun mediaSnapshot(uri: Uri): Pair<Long, Long>? {
        val cursor = resolver.query(
            uri,
            arrayOf(MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_MODIFIED),
            null,
            null,
            null,
        ) ?: error("无法核验原始照片，请稍后重试")
        return cursor.use { if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null }
    }

    private data class Stage(val uri: Uri, val row: F22CompressionExecution.Row)
}
