/*
 * Immutable ad policy: an enabled flag, a media interval and a minimum interval in milliseconds.
 */
package com.example.bestphotoframe.foundation.commercial

data class CommercialAdPolicy(
    val enabled: Boolean,
    val mediaInterval: Int,
    val minimumIntervalMillis: Long,
)
