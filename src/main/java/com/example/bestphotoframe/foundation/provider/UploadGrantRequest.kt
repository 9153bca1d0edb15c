/*
 * Describes a planned upload by family, media id, size in bytes, SHA-256 hash and content type.
 */
package com.example.bestphotoframe.foundation.provider

data class UploadGrantRequest(
    val familyId: String,
    val mediaId: String,
    val sizeBytes: Long,
    val sha256: String,
    val contentType: String,
)
