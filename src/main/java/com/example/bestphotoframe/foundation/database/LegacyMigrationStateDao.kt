/*
 * Room DAO for migration progress, one row per sourceName, written as an upsert and read singly or
 * sorted by name.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface LegacyMigrationStateDao {
    /**
     * REPLACE overwrites the whole row for an existing sourceName.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(state: LegacyMigrationStateEntity)

    @Query("SELECT * FROM legacy_migration_state WHERE sourceName = :sourceName LIMIT 1")
    fun getBySourceName(sourceName: String): LegacyMigrationStateEntity?

    @Query("SELECT * FROM legacy_migration_state ORDER BY sourceName ASC")
    fun listAll(): List<LegacyMigrationStateEntity>
}
