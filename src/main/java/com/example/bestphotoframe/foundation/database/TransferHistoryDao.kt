/*
 * Declares Room access to phone_transfer_history: bulk insert, sorted listing, count and deletes.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TransferHistoryDao {
    /**
     * A row with the same frameDeviceId and sourceKey replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(items: List<TransferHistoryEntity>)

    /**
     * Newest first; ties sort by frame, then source.
     */
    @Query("SELECT * FROM phone_transfer_history ORDER BY transferredAtEpochMillis DESC, frameDeviceId ASC, sourceKey ASC")
    fun listAll(): List<TransferHistoryEntity>

    @Query("SELECT COUNT(*) FROM phone_transfer_history")
    fun count(): Int

    @Query("DELETE FROM phone_transfer_history")
    fun deleteAll()

    /**
     * Returns rows removed, zero when none match.
     */
    @Query("DELETE FROM phone_transfer_history WHERE frameDeviceId = :frameDeviceId")
    fun deleteForFrame(frameDeviceId: String): Int
}
