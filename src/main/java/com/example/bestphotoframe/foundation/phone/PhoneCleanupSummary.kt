/*
 * Pairs an item count with the total size of those items in bytes.
 */
package com.example.bestphotoframe.foundation.phone

data class PhoneCleanupSummary(val count: Int, val bytes: Long)
