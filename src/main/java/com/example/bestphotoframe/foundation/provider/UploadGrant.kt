/*
 * Describes an upload grant: method, URL, headers to send, and expiry in epoch milliseconds.
 */
package com.example.bestphotoframe.foundation.provider

data class UploadGrant(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val expiresAtEpochMillis: Long,
)
