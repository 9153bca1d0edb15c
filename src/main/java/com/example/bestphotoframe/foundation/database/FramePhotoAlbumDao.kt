/*
 * Declares the queries on frame_photo_albums, a table of media-to-album memberships: a REPLACE
 * put, lookups by media or by album, a row count, and deletes by pair, by album, by media or of
 * all rows.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface FramePhotoAlbumDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(membership: FramePhotoAlbumEntity)

    @Query(
        "SELECT * FROM frame_photo_albums WHERE mediaId = ? " +
            "ORDER BY sortOrder ASC, albumId ASC",
    )
    fun listForPhoto(mediaId: String): List<FramePhotoAlbumEntity>

    /**
     * Inside an album, ties on sortOrder are broken by addedAtEpochMillis and then mediaId, so
     * photos with equal sortOrder appear oldest-added first.
     */
    @Query(
        "SELECT * FROM frame_photo_albums WHERE albumId = ? " +
            "ORDER BY sortOrder ASC, addedAtEpochMillis ASC, mediaId ASC",
    )
    fun listForAlbum(albumId: String): List<FramePhotoAlbumEntity>

    @Query("SELECT COUNT(*) FROM frame_photo_albums")
    fun count(): Int

    @Query("DELETE FROM frame_photo_albums WHERE mediaId = ? AND albumId = ?")
    fun delete(mediaId: String, albumId: String)

    @Query("DELETE FROM frame_photo_albums WHERE albumId = ?")
    fun deleteForAlbum(albumId: String)

    @Query("DELETE FROM frame_photo_albums WHERE mediaId = ?")
    fun deleteForPhoto(mediaId: String)

    @Query("DELETE FROM frame_photo_albums")
    fun deleteAll()
}
