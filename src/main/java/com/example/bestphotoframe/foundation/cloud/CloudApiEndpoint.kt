package com.example.bestphotoframe.foundation.cloud

import android.content.Context

object CloudApiEndpoint {
    const val RELEASE_BASE_URL: String = "https://cloud-api.example"
    const val DEBUG_BASE_URL: String = "https://cloud-api.example"
    const val DIRECT_BASE_URL: String = "https://cloud-api.example"

    /**
     * Always returns RELEASE_BASE_URL; context is not read.
     */
    fun forContext(context: Context): String = RELEASE_BASE_URL
}
