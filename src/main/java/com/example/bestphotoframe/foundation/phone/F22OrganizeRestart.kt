package com.example.bestphotoframe.foundation.phone

import android.content.Context

/**
 * Abandons the old organize tasks so the space review starts again from a fresh scan. Stages of
 * unfinished compression rows are removed first; if any of them can't be proven safe to remove,
 * nothing is changed.
 */
class F22OrganizeRestart(context: Context) {
    private val app = context.applicationContext

    data class Report(val cleanedStages: Int, val reviewKeys: Int, val discardedChoices: Int)

    fun restartFromCurrentJobs(): Report {
        val comp = F22CompressionExecution(app)
        val del = F22DeleteExecution(app)
        // An unanswered system dialog is settled first, crediting only verified rows.
        val compression = comp.reconcileAfterReopen()
        del.reconcileAfterReopen()
        // Photos that had a stage but never finished go back to the user as REVIEW.
        val stageKeys = compression?.rows.orEmpty()
            .filter { it.stageUri.isNotBlank() && it.step != F22CompressionExecution.Step.DONE }
            .mapTo(mutableSetOf()) { it.key }
        val cleaned = F22SafeStageCleanup(app).clean(compression)
        val discarded = F22SpaceReviewPlan(app).resetForNewJob(stageKeys)
        comp.discard()
        del.discard()
        F22ReviewConfirmationStore(app).clear()
        F22OrganizeFinish(app).acknowledgeLast()
        return Report(cleaned, stageKeys.size, discarded)
    }
}
