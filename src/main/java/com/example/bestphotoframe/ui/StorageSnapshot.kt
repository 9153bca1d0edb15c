package com.example.bestphotoframe.ui

/**
 * Holds total and free storage together, both in bytes.
 */
private data class StorageSnapshot(val totalBytes: Long, val freeBytes: Long)
