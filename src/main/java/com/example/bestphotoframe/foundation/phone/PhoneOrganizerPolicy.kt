/*
 * Chooses one working batch of recent photos, grouped by local calendar day, and turns a session's
 * picks into delete and keep key sets. buildBatch hands the photos to buildBatchBy, which sorts
 * them newest first and adds whole day groups up to a soft cap. deleteKeys and keepKeys split the
 * session's batch keys between them. Migration rewrites older pickMode-dependent selections so
 * that the picked keys always mean the keys to delete.
 */
package com.example.bestphotoframe.foundation.phone

import java.util.Calendar
import java.util.TimeZone

object PhoneOrganizerPolicy {
    const val TARGET_BATCH_SIZE = 200
    const val MAX_SOFT_BATCH_SIZE = 260
    /** 2=所选即要删；旧1=按 pickMode 解释所选 */
    const val SELECTION_SEMANTICS_VERSION = 2

    fun localDayKey(epochSeconds: Long, timeZone: TimeZone = TimeZone.getDefault()): String {
        val calendar = Calendar.getInstance(timeZone).apply { timeInMillis = epochSeconds * 1000L }
        // The year and the day of year are zero-padded, so each local day gets exactly one key.
        return String.format("%04d-%03d", calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR))
    }

    fun buildBatch(
        photos: List<RecentPhoto>,
        targetSize: Int = TARGET_BATCH_SIZE,
    ): List<RecentPhoto> {
        return buildBatchBy(
            items = photos,
            targetSize = targetSize,
            dateAddedEpochSeconds = { it.dateAddedEpochSeconds },
            id = { it.id },
        )
    }

    internal fun <T> buildBatchBy(
        items: List<T>,
        targetSize: Int = TARGET_BATCH_SIZE,
        dateAddedEpochSeconds: (T) -> Long,
        id: (T) -> Long,
    ): List<T> {
        if (items.isEmpty() || targetSize <= 0) return emptyList()
        val sorted = items.sortedWith(
            compareByDescending<T> { dateAddedEpochSeconds(it) }
                .thenByDescending(id),
        )
        // groupBy keeps encounter order, so the day groups stay newest day first.
        val dayGroups = sorted.groupBy { localDayKey(dateAddedEpochSeconds(it)) }.values.toList()
        val result = mutableListOf<T>()

        for (group in dayGroups) {
            if (result.isEmpty()) {
                // A first day above the soft cap is cut to targetSize; for example, 300 photos on
                // one day give the newest 200.
                if (group.size > MAX_SOFT_BATCH_SIZE) {
                    result.addAll(group.take(targetSize))
                    break
                }
                result.addAll(group)
                if (result.size >= targetSize) break
                continue
            }

            // A later day joins whole while the total stays within 260; for example, 150 plus 100
            // gives 250.
            if (result.size + group.size <= MAX_SOFT_BATCH_SIZE) {
                result.addAll(group)
                if (result.size >= targetSize) break
                continue
            }

            // With 200 the threshold is 133. If 120 photos are held and the next day has 200, that
            // day is too big, so 80 of its photos are taken.
            if (result.size < targetSize * 2 / 3) {
                val remaining = (targetSize - result.size).coerceAtLeast(1)
                result.addAll(group.take(remaining))
            }
            break
        }

        return result
    }

    /** 用户选中的要删照片（仅限本批次） */
    fun deleteKeys(session: PhoneOrganizerSession): Set<String> {
        val batch = session.batchSourceKeys.toSet()
        return session.pickedSourceKeys.filterTo(mutableSetOf()) { it in batch }
    }

    fun keepKeys(session: PhoneOrganizerSession): Set<String> {
        val delete = deleteKeys(session)
        // Keeps the batch keys that are not picked. Duplicates collapse into one entry.
        return session.batchSourceKeys.filterNot { it in delete }.toSet()
    }

    /** 将旧版语义(1)迁移为 v2：pickedSourceKeys = 要删，忽略 pickMode */
    fun migratePickedKeysToDeleteSelection(
        batchSourceKeys: List<String>,
        legacyPickMode: PhoneOrganizerPickMode,
        legacyPickedSourceKeys: Set<String>,
        selectionSemanticsVersion: Int,
    ): Set<String> {
        val batch = batchSourceKeys.toSet()
        val picked = legacyPickedSourceKeys.filterTo(mutableSetOf()) { it in batch }
        // From version 2 on, the picked keys already mean delete. They are only trimmed to the
        // batch.
        if (selectionSemanticsVersion >= SELECTION_SEMANTICS_VERSION) return picked
        return when (legacyPickMode) {
            PhoneOrganizerPickMode.DELETE_SELECTED -> picked
            // A legacy keep selection is inverted: every batch key that was not picked becomes a
            // delete.
            PhoneOrganizerPickMode.KEEP_SELECTED ->
                batchSourceKeys.filterNot { it in picked }.toMutableSet()
        }
    }
}
