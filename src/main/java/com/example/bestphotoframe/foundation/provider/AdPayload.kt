/*
 * Carries one ad's identifier and how many seconds it is displayed.
 */
package com.example.bestphotoframe.foundation.provider

data class AdPayload(
    val adId: String,
    val displaySeconds: Int,
)
