package com.example.bestphotoframe.foundation.phone

/** completed counts both succeeded and failed items. */
data class BatchTransferState(
    val running: Boolean = false,
    val items: List<BatchItem> = emptyList(),
    val completed: Int = 0,
    val succeeded: Int = 0,
    val failed: Int = 0,
)
