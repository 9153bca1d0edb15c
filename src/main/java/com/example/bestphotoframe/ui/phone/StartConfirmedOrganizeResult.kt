package com.example.bestphotoframe.ui.phone

import android.content.Context
import com.example.bestphotoframe.foundation.phone.F22Choice
import com.example.bestphotoframe.foundation.phone.F22CompressionExecution
import com.example.bestphotoframe.foundation.phone.F22DeleteExecution
import com.example.bestphotoframe.foundation.phone.F22ReviewConfirmationStore
import com.example.bestphotoframe.foundation.phone.F22SpaceAnalyzer

internal class StartConfirmedOrganizeResult(
    private val analyzer: F22SpaceAnalyzer,
    private val limitedKeys: Set<String>?,
    private val snapshot: Map<String, Pair<String, Pair<Long, Pair<Long, F22Choice>>>>,
    private val requireQaNames: Boolean,
    private val context: Context,
    private val executor: F22DeleteExecution,
    private val compressor: F22CompressionExecution,
) {
    /**
     * Returns null for an operation with no eligible unprotected plan. A null limitedKeys applies
     * the whole confirmed plan.
     */
    operator fun invoke(): Pair<F22DeleteExecution.State?, F22CompressionExecution.State?> {
        val plans = analyzer.scan()
        val locked = limitedKeys
        if (locked != null) {
            // Equal sizes mean every selected key has a snapshot entry.
            check(locked.isNotEmpty() && snapshot.size == locked.size) { "未选中可整理的照片" }
            // Every selected photo's display name must start with the test prefix, ignoring case.
            if (requireQaNames) {
                check(plans.filter { it.photo.sourceKey in locked }
                    .all { it.photo.displayName.startsWith("BPFQA_P6_TEST_", ignoreCase = true) }) {
                    "本次测试范围包含非测试照片，已拒绝启动"
                }
            }
            // The selected photos must still match what the user confirmed.
            val current = plans.filter { it.photo.sourceKey in locked }.associate {
                it.photo.sourceKey to (it.photo.uri.toString() to
                    (it.photo.sizeBytes to (it.photo.dateModifiedEpochSeconds to it.choice)))
            }
            // Any change in URI, size, modification time or choice, or a selected photo no longer
            // scanned, stops the run.
            check(current == snapshot) { "所选照片已变化，请重新确认" }
            check(plans.any { it.photo.sourceKey in locked && !it.protected && it.choice in setOf(F22Choice.DELETE, F22Choice.COMPRESS) }) { "所选照片没有可执行的整理操作" }
        }
        // The plan must be confirmed before the store can match it.
        analyzer.confirm(plans)
        check(F22ReviewConfirmationStore(context).matches(plans)) { "方案发生变化，请重新确认" }
        // Deletion starts only if an unprotected DELETE plan lies within the selected keys.
        val delete = plans.takeIf { plans -> plans.any { it.choice == F22Choice.DELETE && !it.protected && (limitedKeys == null || it.photo.sourceKey in limitedKeys) } }
            ?.let { executor.beginFromConfirmedPlan(limitedKeys) }
        val compress = plans.takeIf { plans -> plans.any { it.choice == F22Choice.COMPRESS && !it.protected && (limitedKeys == null || it.photo.sourceKey in limitedKeys) } }
            ?.let { compressor.beginFromConfirmedPlan(limitedKeys) }
        return delete to compress
    }
}
