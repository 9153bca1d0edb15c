/*
 * Implements FramePhotoAlbumDao for the frame_photo_albums table on top of a RoomDatabase, with
 * each method preparing one SQL statement and running it through performBlocking. put and the four
 * deletes run writable inside a transaction, while listForPhoto, listForAlbum and count run
 * read-only without one. Reads resolve column positions by name, map each stepped row to a
 * FramePhotoAlbumEntity and close the statement in a finally block. put uses a single insert
 * adapter built in init, which it shares with the database handle.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint")
public class FramePhotoAlbumDao_Impl(
  __db: RoomDatabase,
) : FramePhotoAlbumDao {
  private val __db: RoomDatabase

  /**
   * Built once and reused by put. REPLACE means a put whose key collides with an existing row
   * overwrites that row instead of failing.
   */
  private val __insertAdapterOfFramePhotoAlbumEntity:
      EntityInsertAdapter<FramePhotoAlbumEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFramePhotoAlbumEntity = object :
        EntityInsertAdapter<FramePhotoAlbumEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `frame_photo_albums` (`mediaId`,`albumId`,`sortOrder`,`addedAtEpochMillis`) VALUES (?,?,?,?)"

      // Parameters are positional and must follow the column order in createQuery. sortOrder is
      // widened to Long because bindLong takes a 64-bit value.
      protected override fun bind(statement: SQLiteStatement,
          entity: FramePhotoAlbumEntity) {
        statement.bindText(1, entity.mediaId)
        statement.bindText(2, entity.albumId)
        statement.bindLong(3, entity.sortOrder.toLong())
        statement.bindLong(4, entity.addedAtEpochMillis)
      }
    }
  }

  public override fun put(membership: FramePhotoAlbumEntity): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfFramePhotoAlbumEntity.insert(_connection, membership)
  }

  /**
   * Returns the albums a given photo belongs to, ordered by sortOrder and then albumId; a photo
   * with no memberships yields an empty list.
   */
  public override fun listForPhoto(mediaId: String): List<FramePhotoAlbumEntity> {
    val _sql: String =
        "SELECT * FROM frame_photo_albums WHERE mediaId = ? ORDER BY sortOrder ASC, albumId ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfAddedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "addedAtEpochMillis")
        val _result: MutableList<FramePhotoAlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FramePhotoAlbumEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpAlbumId: String
          _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          val _tmpSortOrder: Int
          // The stored integer is narrowed back to Int, mirroring the widening in bind, so any Int
          // written by put comes back unchanged.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpAddedAtEpochMillis: Long
          _tmpAddedAtEpochMillis = _stmt.getLong(_columnIndexOfAddedAtEpochMillis)
          _item =
              FramePhotoAlbumEntity(_tmpMediaId,_tmpAlbumId,_tmpSortOrder,_tmpAddedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all memberships of one album in display order; an unknown albumId gives an empty list.
   */
  public override fun listForAlbum(albumId: String): List<FramePhotoAlbumEntity> {
    val _sql: String =
        "SELECT * FROM frame_photo_albums WHERE albumId = ? ORDER BY sortOrder ASC, addedAtEpochMillis ASC, mediaId ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, albumId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfAddedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "addedAtEpochMillis")
        val _result: MutableList<FramePhotoAlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FramePhotoAlbumEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpAlbumId: String
          _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpAddedAtEpochMillis: Long
          _tmpAddedAtEpochMillis = _stmt.getLong(_columnIndexOfAddedAtEpochMillis)
          _item =
              FramePhotoAlbumEntity(_tmpMediaId,_tmpAlbumId,_tmpSortOrder,_tmpAddedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM frame_photo_albums"
    // Counts memberships across all albums. COUNT(*) always produces one row, so 0 is only a
    // fallback.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes one photo from one album. Both ids must match, so the same photo stays in its other
   * albums.
   */
  public override fun delete(mediaId: String, albumId: String) {
    val _sql: String = "DELETE FROM frame_photo_albums WHERE mediaId = ? AND albumId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        _argIndex = 2
        _stmt.bindText(_argIndex, albumId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties one album by dropping all its memberships; other albums holding the same photos are
   * untouched.
   */
  public override fun deleteForAlbum(albumId: String) {
    val _sql: String = "DELETE FROM frame_photo_albums WHERE albumId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, albumId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes a photo from every album it was in and leaves those albums' other members in place.
   */
  public override fun deleteForPhoto(mediaId: String) {
    val _sql: String = "DELETE FROM frame_photo_albums WHERE mediaId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Drops every membership row in one writable transaction.
   */
  public override fun deleteAll() {
    val _sql: String = "DELETE FROM frame_photo_albums"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed because all four columns are plain text or integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
