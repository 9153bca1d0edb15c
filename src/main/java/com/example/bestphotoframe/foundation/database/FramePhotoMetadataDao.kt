/*
 * Room DAO for per-photo metadata keyed by mediaId, with blocking upsert, lookup, sorted listing,
 * counting and deletes; Room generates its implementation.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FramePhotoMetadataDao {
    /**
     * REPLACE overwrites the whole row, createdAtEpochMillis included, so callers must carry the
     * old value over.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(metadata: FramePhotoMetadataEntity)

    /**
     * Returns null when no row has this mediaId.
     */
    @Query("SELECT * FROM frame_photo_metadata WHERE mediaId = :mediaId LIMIT 1")
    fun get(mediaId: String): FramePhotoMetadataEntity?

    @Query("SELECT * FROM frame_photo_metadata ORDER BY mediaId ASC")
    fun listAll(): List<FramePhotoMetadataEntity>

    @Query("SELECT COUNT(*) FROM frame_photo_metadata")
    fun count(): Int

    @Query("DELETE FROM frame_photo_metadata WHERE mediaId = :mediaId")
    fun delete(mediaId: String)

    @Query("DELETE FROM frame_photo_metadata")
    fun deleteAll()
}
