/*
 * Immutable value holding one photo's ID, URI, name, MIME type, size, timestamps, optional
 * relative path and source key.
 */
package com.example.bestphotoframe.foundation.phone

import android.net.Uri

data class PhotoSlimmingCandidate(
    val id: Long,
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val dateTakenMillis: Long,
    val dateModifiedEpochSeconds: Long,
    val relativePath: String?,
    val sourceKey: String,
)
