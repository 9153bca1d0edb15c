/*
 * Builds a per-photo cleanup plan by joining recent device media with the organizer's kept keys,
 * the saved review ledger and transfer history. Scan drops slimming stage files and derives a
 * rule-based suggestion for each photo. Saved user choices override that suggestion, but protected
 * photos always stay KEEP. Every method that writes the ledger clears the stored confirmation, so
 * the plan must be confirmed again after any edit before isConfirmed can report true.
 */
package com.example.bestphotoframe.foundation.phone

import android.content.Context
import java.util.Locale

class F22SpaceAnalyzer(context: Context) {
    private val appContext = context.applicationContext
    private val recentRepository = RecentPhotoRepository(appContext)
    private val organizer = PhoneOrganizerStore(appContext)
    private val decisionLedger = F22SpaceReviewPlan(appContext)
    private val historyRepository = TransferHistoryRepository(appContext)
    private val confirmation = F22ReviewConfirmationStore(appContext)

    fun scan(): List<F22PhotoPlan> {
        val processed = organizer.loadOrganizedKeys()
        val choices = decisionLedger.read()
        // Transferred source keys go into a set so each photo's history check is a hash lookup
        // rather than a list scan.
        val transferred = historyRepository.records.value.mapTo(mutableSetOf()) { it.sourceKey }
        return recentRepository.loadTransferMedia()
            .asSequence()
            // Stage files of the slimming operation are never offered as
            // ordinary deletion candidates in Space Analysis.
            .filterNot { it.displayName.startsWith(".bpf_slim_stage_", ignoreCase = true) }
            .filterNot { F22StageMediaNames.matches(it.displayName) }
            .map { photo ->
                val protected = photo.sourceKey in processed
                val history = photo.sourceKey in transferred
                val system = suggest(photo, protected, history)
                val saved = choices[photo.sourceKey]
                // Precedence, first match wins: protection beats everything, a legacy CHECK_PAD
                // value is shown as REVIEW, a missing saved value falls back to the suggestion,
                // and otherwise the user's choice stands.
                val choice = when {
                    protected -> F22Choice.KEEP
                    saved == F22Choice.CHECK_PAD -> F22Choice.REVIEW
                    saved == null -> system.first
                    else -> saved
                }
                F22PhotoPlan(
                    photo = photo,
                    choice = choice,
                    protected = protected,
                    reason = if (protected) "已决定保留" else saved?.let { "用户已选择" } ?: system.second,
                    previousTransfer = history,
                )
            }.toList()
    }

    /**
     * Rejects protected items and CHECK_PAD before writing, so neither can enter the ledger
     * through this path.
     */
    fun setDecision(item: F22PhotoPlan, choice: F22Choice) {
        require(!item.protected) { "protected_photo_cannot_be_modified" }
        require(choice != F22Choice.CHECK_PAD) { "obsolete_review_choice" }
        decisionLedger.record(item.photo.sourceKey, choice)
        confirmation.clear()
    }

    fun setGroupDecision(items: List<F22PhotoPlan>, choice: F22Choice): Int {
        require(choice != F22Choice.CHECK_PAD) { "obsolete_review_choice" }
        val changes = items.asSequence()
            .filterNot(F22PhotoPlan::protected)
            .filter { it.choice != choice }
            .associate { it.photo.sourceKey to choice }
        if (changes.isNotEmpty()) {
            decisionLedger.recordMany(changes)
            confirmation.clear()
        }
        return changes.size
    }

    fun systemSuggestionFor(item: F22PhotoPlan): F22Choice =
        suggest(item.photo, item.protected, item.previousTransfer).first

    /**
     * Forgetting saved choices makes the next scan fall back to suggest; the count covers only
     * keys that actually had a stored choice, and protected items are never touched.
     */
    fun restoreSystemSuggestions(items: List<F22PhotoPlan>): Int {
        val removed = decisionLedger.forgetMany(
            items.asSequence()
                .filterNot(F22PhotoPlan::protected)
                .map { it.photo.sourceKey }
                .toSet(),
        )
        if (removed > 0) confirmation.clear()
        return removed
    }

    fun isConfirmed(items: List<F22PhotoPlan>): Boolean = confirmation.matches(items)

    fun confirm(items: List<F22PhotoPlan>) {
        require(items.isNotEmpty()) { "no_photos_to_confirm" }
        confirmation.save(items)
    }

    /**
     * Rules apply in order: protected, transferred, the bpf22_ prefix, screenshot or
     * screen-recording prefixes, then a large JPEG. Example: a non-video image/jpeg of 3,000,000
     * bytes with no history gets COMPRESS, while one of 1,000,000 bytes falls through to KEEP.
     */
    private fun suggest(photo: RecentPhoto, protected: Boolean, transferred: Boolean): Pair<F22Choice, String> {
        val name = photo.displayName.lowercase(Locale.ROOT)
        return when {
            protected -> F22Choice.KEEP to "已有保护标记"
            transferred -> F22Choice.DELETE to "本地记录显示已转存；删除须用户确认"
            name.startsWith("bpf22_") -> F22Choice.KEEP to "已压缩处理"
            name.startsWith("screenshot") ||
                name.startsWith("screen_shot") ||
                name.startsWith("截屏") ||
                name.startsWith("屏幕截图") ||
                name.startsWith("录屏") ->
                F22Choice.REVIEW to "疑似截图，先由用户查看"
            !photo.isVideo && photo.mimeType.lowercase(Locale.ROOT) in setOf("image/jpeg", "image/jpg") && photo.sizeBytes >= 2_097_152L ->
                F22Choice.COMPRESS to "大图可评估压缩，执行前仍需预览并确认"
            else -> F22Choice.KEEP to "暂不建议自动处理"
        }
    }
}
