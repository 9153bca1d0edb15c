/*
 * Carries a single nullable album id and nothing else.
 */
package com.example.bestphotoframe.foundation.catalog

data class RemoteFramePlaybackSource(
    val albumId: String?,
)
