/*
 * Declares Room queries on frame_inbox: conflict-replacing batch inserts, single-row lookups by
 * mediaId or by device, size and hash, newest-first listing and paging, counting and deletes.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FrameInboxDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(items: List<FrameInboxEntity>)

    @Query("SELECT * FROM frame_inbox WHERE mediaId = :mediaId LIMIT 1")
    fun findByMediaId(mediaId: String): FrameInboxEntity?

    @Query("SELECT * FROM frame_inbox WHERE sourceDeviceId = :sourceDeviceId AND sizeBytes = :sizeBytes AND sha256 = :sha256 LIMIT 1")
    fun findEquivalent(sourceDeviceId: String, sizeBytes: Long, sha256: String): FrameInboxEntity?

    @Query("SELECT * FROM frame_inbox ORDER BY updatedAtEpochMillis DESC")
    fun listAll(): List<FrameInboxEntity>

    /**
     * With offset 20 and limit 10, this returns the 21st to 30th most recently updated rows.
     */
    @Query("SELECT * FROM frame_inbox ORDER BY updatedAtEpochMillis DESC LIMIT :limit OFFSET :offset")
    fun listPage(offset: Int, limit: Int): List<FrameInboxEntity>

    @Query("SELECT COUNT(*) FROM frame_inbox")
    fun count(): Int

    /**
     * Returns how many rows were removed, or 0 if none matched.
     */
    @Query("DELETE FROM frame_inbox WHERE mediaId = :mediaId")
    fun deleteByMediaId(mediaId: String): Int

    @Query("DELETE FROM frame_inbox")
    fun deleteAll()
}
