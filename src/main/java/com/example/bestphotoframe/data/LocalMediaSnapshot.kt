/*
 * Summary of one media load: chosen items plus their byte and type totals.
 */
package com.example.bestphotoframe.data

data class LocalMediaSnapshot(
    val items: List<LocalMediaItem>,
    val totalBytes: Long,
    val photoCount: Int,
    val videoCount: Int
) {
    val totalCount: Int
        get() = photoCount + videoCount
}
