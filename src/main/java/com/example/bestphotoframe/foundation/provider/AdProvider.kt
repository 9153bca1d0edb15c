/*
 * An ad source named by providerId; nextAd suspends and may return null.
 */
package com.example.bestphotoframe.foundation.provider

interface AdProvider {
    val providerId: String
    suspend fun nextAd(request: AdRequest): AdPayload?
}
