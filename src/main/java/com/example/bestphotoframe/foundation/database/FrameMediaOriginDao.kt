/*
 * Declares the Room queries on frame_media_origins, whose rows link a mediaId to a source device
 * and source key; a mediaId can have several rows.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FrameMediaOriginDao {

    /**
     * A row that conflicts on a key or unique constraint is replaced rather than rejected.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(origin: FrameMediaOriginEntity)

    /**
     * The sourceKey parameter is compared against the sourceKey column. LIMIT 1 returns one
     * arbitrary match if several exist.
     */
    @Query("SELECT * FROM frame_media_origins WHERE sourceDeviceId = :sourceDeviceId AND sourceKey = :sourceKey LIMIT 1")
    fun findBySource(sourceDeviceId: String, sourceKey: String): FrameMediaOriginEntity?

    @Query("SELECT * FROM frame_media_origins WHERE mediaId = :mediaId")
    fun listForMedia(mediaId: String): List<FrameMediaOriginEntity>

    /**
     * Returns rows in no particular order, since no ORDER BY is given.
     */
    @Query("SELECT * FROM frame_media_origins")
    fun listAll(): List<FrameMediaOriginEntity>

    /**
     * Removes every origin row for the given mediaId; no matching row is not an error.
     */
    @Query("DELETE FROM frame_media_origins WHERE mediaId = :mediaId")
    fun deleteForMedia(mediaId: String)

    @Query("DELETE FROM frame_media_origins")
    fun deleteAll()

    /**
     * COUNT(*) gives 0 when the table is empty.
     */
    @Query("SELECT COUNT(*) FROM frame_media_origins")
    fun count(): Int
}
