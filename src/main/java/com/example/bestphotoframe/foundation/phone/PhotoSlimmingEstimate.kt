/*
 * Immutable totals: candidate count and bytes, sample size, and the estimated slimmed size and
 * savings.
 */
package com.example.bestphotoframe.foundation.phone

data class PhotoSlimmingEstimate(
    val candidateCount: Int,
    val totalCandidateBytes: Long,
    val sampledCount: Int,
    val estimatedSlimmedBytes: Long,
    val estimatedSavingsBytes: Long,
)
