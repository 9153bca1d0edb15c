/*
 * Holds a catalog protocol version, maximum page size and thumbnail pixel size, and supported
 * commands; features and legacy commands default to empty lists and contentResetGeneration
 * defaults to zero.
 */
package com.example.bestphotoframe.foundation.catalog

data class FrameCatalogCapabilities(
    val protocolVersion: Int,
    val maxPageSize: Int,
    val maxThumbnailPx: Int,
    val commands: List<String>,
    val features: List<String> = emptyList(),
    val legacyCommands: List<String> = emptyList(),
    val contentResetGeneration: Long = 0L
)
