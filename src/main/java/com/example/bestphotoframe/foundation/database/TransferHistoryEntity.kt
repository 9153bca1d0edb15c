/*
 * Defines one Room row of transfer history per frame and source pair.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Entity

/**
 * Neither key column alone is unique.
 */
@Entity(
    tableName = "phone_transfer_history",
    primaryKeys = ["frameDeviceId", "sourceKey"],
)
data class TransferHistoryEntity(
    val frameDeviceId: String,
    val sourceKey: String,
    val displayName: String,
    val sizeBytes: Long,
    val transferredAtEpochMillis: Long,
)
