/*
 * Estimates bytes freed by a photo plan. Deleted items count at their full size, and compressed
 * JPEGs count a percentage of their size chosen by size band. Protected items contribute nothing
 * to savings but still count toward the scanned total. photoSaving applies the same per-item rule
 * that estimate sums.
 */
package com.example.bestphotoframe.foundation.phone

internal object F22SavingsEstimator {
    private const val MIB = 1024L * 1024L

    fun estimate(items: List<F22PhotoPlan>): F22SavingsSummary {
        // The scanned total counts every item, including protected and kept ones, with negative
        // sizes clamped to 0.
        val scanned = items.sumOf { it.photo.sizeBytes.coerceAtLeast(0L) }
        var delete = 0L
        var compress = 0L
        var unestimated = 0
        items.forEach { item ->
            if (item.protected) return@forEach
            when (item.choice) {
                F22Choice.DELETE -> delete += item.photo.sizeBytes.coerceAtLeast(0L)
                F22Choice.COMPRESS -> {
                    val estimate = compressionSaving(item.photo)
                    compress += estimate
                    // Counts compression choices that get no estimate, such as videos, non-JPEGs
                    // or files under 1 MiB.
                    if (estimate == 0L) unestimated++
                }
                else -> Unit
            }
        }
        return F22SavingsSummary(delete, compress, unestimated, scanned)
    }

    /** Estimates one photo using the same rule as [estimate]. */
    fun photoSaving(item: F22PhotoPlan): Long {
        if (item.protected) return 0L
        return when (item.choice) {
            F22Choice.DELETE -> item.photo.sizeBytes.coerceAtLeast(0L)
            F22Choice.COMPRESS -> compressionSaving(item.photo)
            else -> 0L
        }
    }

    /**
     * Rough JPEG saving estimate by size band; not exact per file. Files under 1 MiB
     * and non-JPEG media are not estimated.
     */
    private fun compressionSaving(photo: RecentPhoto): Long {
        if (photo.isVideo || photo.mimeType.lowercase() !in setOf("image/jpeg", "image/jpg")) return 0L
        val size = photo.sizeBytes.coerceAtLeast(0L)
        if (size < MIB) return 0L
        val percent = when {
            size >= 10 * MIB -> 40
            size >= 4 * MIB -> 33
            size >= 2 * MIB -> 24
            else -> 12
        }
        // Splitting the size avoids overflowing size * percent. For example, 3,000,050 bytes falls
        // in the 24% band and gives 30000*24 + 50*24/100 = 720000 + 12 = 720012.
        return size / 100 * percent + size % 100 * percent / 100
    }
}
