/*
 * Defines the legacy_migration_state row, keyed by sourceName, so each source keeps only its
 * latest record.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "legacy_migration_state")
data class LegacyMigrationStateEntity(
        @PrimaryKey val sourceName: String,
        val sourceSha256: String,
        val sourceCount: Int,
        val roomCount: Int,
        val completedAtEpochMillis: Long
)
