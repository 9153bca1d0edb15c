/*
 * Room DAO for frame_albums that offers insert-or-replace by albumId, a single lookup, an ordered
 * listing, a count and deletes. The calls block, and the builder does not allow main-thread
 * queries, so Room rejects them on the main thread.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FrameAlbumDao {
    /**
     * REPLACE removes any row with the same albumId before inserting, so put both creates and
     * fully overwrites an album.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(album: FrameAlbumEntity)

    /**
     * Returns null when no album has this id.
     */
    @Query("SELECT * FROM frame_albums WHERE albumId = :albumId")
    fun get(albumId: String): FrameAlbumEntity?

    @Query("SELECT * FROM frame_albums ORDER BY sortOrder ASC, updatedAtEpochMillis DESC")
    fun listAll(): List<FrameAlbumEntity>

    @Query("SELECT COUNT(*) FROM frame_albums")
    fun count(): Int

    @Query("DELETE FROM frame_albums WHERE albumId = :albumId")
    fun delete(albumId: String)

    @Query("DELETE FROM frame_albums")
    fun deleteAll()
}
