/*
 * Holds a total and a free byte count together as one immutable value.
 */
package com.example.bestphotoframe.ui.phone

internal data class PhoneStorageSnapshot(val totalBytes: Long, val freeBytes: Long)
