/*
 * Carries a reset's prior media count, new generation and removed entries.
 */
package com.example.bestphotoframe.foundation.reset

data class FrameContentResetResult(
    val previousMediaCount: Int,
    val generation: Long,
    val removedManagedEntries: Int,
)
