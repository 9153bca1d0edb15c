/*
 * Immutable record of accepted protocol range, build thresholds and feature flags; the last three
 * fields default to null or empty.
 */
package com.example.bestphotoframe.foundation.protocol

data class PeerPolicy(
    val accepted: Boolean,
    val minimumProtocolVersion: Int,
    val maximumProtocolVersion: Int,
    val minimumSupportedBuild: Long,
    val recommendedBuild: Long,
    val latestBuild: Long,
    val requiredAfterEpochMillis: Long? = null,
    val featureFlags: Map<String, Boolean> = emptyMap(),
    val serverTimeEpochMillis: Long? = null
)
