/*
 * Pairs a manifest JSON text with a catalog JSON text.
 */
package com.example.bestphotoframe.foundation.storage

data class FrameStorageRecoveryDocuments(
    val manifestJson: String,
    val catalogJson: String
)
