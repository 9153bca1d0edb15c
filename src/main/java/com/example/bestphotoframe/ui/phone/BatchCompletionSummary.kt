/*
 * Bundles a batch's viewed, deleted and kept counts with released bytes.
 */
package com.example.bestphotoframe.ui.phone

private data class BatchCompletionSummary(
    val viewedCount: Int,
    val deletedCount: Int,
    val keptCount: Int,
    val releasedBytes: Long,
)
