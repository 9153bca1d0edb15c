package com.example.bestphotoframe.foundation.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class FrameAlbumDao_Impl(
  __db: RoomDatabase,
) : FrameAlbumDao {
  private val db: RoomDatabase

  private val insertAdapter: EntityInsertAdapter<FrameAlbumEntity>
  init {
    this.db = __db
    this.insertAdapter = object : EntityInsertAdapter<FrameAlbumEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `frame_albums` (`albumId`,`name`,`description`,`coverMediaId`,`startDateEpochMillis`,`endDateEpochMillis`,`locationText`,`slideshowEnabled`,`sortOrder`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FrameAlbumEntity) {
        statement.bindText(1, entity.albumId)
        statement.bindText(2, entity.name)
        val _tmpDescription: String? = entity.description
        if (_tmpDescription == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDescription)
        }
        val _tmpCoverMediaId: String? = entity.coverMediaId
        if (_tmpCoverMediaId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCoverMediaId)
        }
        val _tmpStartDateEpochMillis: Long? = entity.startDateEpochMillis
        if (_tmpStartDateEpochMillis == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpStartDateEpochMillis)
        }
        val _tmpEndDateEpochMillis: Long? = entity.endDateEpochMillis
        if (_tmpEndDateEpochMillis == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpEndDateEpochMillis)
        }
        val _tmpLocationText: String? = entity.locationText
        if (_tmpLocationText == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpLocationText)
        }
        statement.bindLong(8, if (entity.slideshowEnabled) 1L else 0L)
        statement.bindLong(9, entity.sortOrder.toLong())
        statement.bindLong(10, entity.createdAtEpochMillis)
        statement.bindLong(11, entity.updatedAtEpochMillis)
      }
    }
  }

  public override fun put(album: FrameAlbumEntity): Unit = performBlocking(db, false, true) { _connection ->
    insertAdapter.insert(_connection, album)
  }

  public override fun listAll(): List<FrameAlbumEntity> {
    val _sql: String = "SELECT * FROM frame_albums ORDER BY sortOrder ASC, updatedAtEpochMillis DESC, name ASC"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCoverMediaId: Int = getColumnIndexOrThrow(_stmt, "coverMediaId")
        val _columnIndexOfStartDateEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startDateEpochMillis")
        val _columnIndexOfEndDateEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endDateEpochMillis")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "locationText")
        val _columnIndexOfSlideshowEnabled: Int = getColumnIndexOrThrow(_stmt, "slideshowEnabled")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<FrameAlbumEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FrameAlbumEntity
          val _tmpAlbumId: String
          _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCoverMediaId: String?
          if (_stmt.isNull(_columnIndexOfCoverMediaId)) {
            _tmpCoverMediaId = null
          } else {
            _tmpCoverMediaId = _stmt.getText(_columnIndexOfCoverMediaId)
          }
          val _tmpStartDateEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfStartDateEpochMillis)) {
            _tmpStartDateEpochMillis = null
          } else {
            _tmpStartDateEpochMillis = _stmt.getLong(_columnIndexOfStartDateEpochMillis)
          }
          val _tmpEndDateEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndDateEpochMillis)) {
            _tmpEndDateEpochMillis = null
          } else {
            _tmpEndDateEpochMillis = _stmt.getLong(_columnIndexOfEndDateEpochMillis)
          }
          val _tmpLocationText: String?
          if (_stmt.isNull(_columnIndexOfLocationText)) {
            _tmpLocationText = null
          } else {
            _tmpLocationText = _stmt.getText(_columnIndexOfLocationText)
          }
          val _tmpSlideshowEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSlideshowEnabled).toInt()
          _tmpSlideshowEnabled = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item =
              FrameAlbumEntity(_tmpAlbumId,_tmpName,_tmpDescription,_tmpCoverMediaId,_tmpStartDateEpochMillis,_tmpEndDateEpochMillis,_tmpLocationText,_tmpSlideshowEnabled,_tmpSortOrder,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun get(albumId: String): FrameAlbumEntity? {
    val _sql: String = "SELECT * FROM frame_albums WHERE albumId = ? LIMIT 1"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, albumId)
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "albumId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfCoverMediaId: Int = getColumnIndexOrThrow(_stmt, "coverMediaId")
        val _columnIndexOfStartDateEpochMillis: Int = getColumnIndexOrThrow(_stmt, "startDateEpochMillis")
        val _columnIndexOfEndDateEpochMillis: Int = getColumnIndexOrThrow(_stmt, "endDateEpochMillis")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "locationText")
        val _columnIndexOfSlideshowEnabled: Int = getColumnIndexOrThrow(_stmt, "slideshowEnabled")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: FrameAlbumEntity?
        if (_stmt.step()) {
          val _tmpAlbumId: String
          _tmpAlbumId = _stmt.getText(_columnIndexOfAlbumId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String?
          if (_stmt.isNull(_columnIndexOfDescription)) {
            _tmpDescription = null
          } else {
            _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          }
          val _tmpCoverMediaId: String?
          if (_stmt.isNull(_columnIndexOfCoverMediaId)) {
            _tmpCoverMediaId = null
          } else {
            _tmpCoverMediaId = _stmt.getText(_columnIndexOfCoverMediaId)
          }
          val _tmpStartDateEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfStartDateEpochMillis)) {
            _tmpStartDateEpochMillis = null
          } else {
            _tmpStartDateEpochMillis = _stmt.getLong(_columnIndexOfStartDateEpochMillis)
          }
          val _tmpEndDateEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfEndDateEpochMillis)) {
            _tmpEndDateEpochMillis = null
          } else {
            _tmpEndDateEpochMillis = _stmt.getLong(_columnIndexOfEndDateEpochMillis)
          }
          val _tmpLocationText: String?
          if (_stmt.isNull(_columnIndexOfLocationText)) {
            _tmpLocationText = null
          } else {
            _tmpLocationText = _stmt.getText(_columnIndexOfLocationText)
          }
          val _tmpSlideshowEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSlideshowEnabled).toInt()
          _tmpSlideshowEnabled = _tmp != 0
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result =
              FrameAlbumEntity(_tmpAlbumId,_tmpName,_tmpDescription,_tmpCoverMediaId,_tmpStartDateEpochMillis,_tmpEndDateEpochMillis,_tmpLocationText,_tmpSlideshowEnabled,_tmpSortOrder,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM frame_albums"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(albumId: String): Unit {
    val _sql: String = "DELETE FROM frame_albums WHERE albumId = ?"
    return performBlocking(db, false, true) { _connection ->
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

  public override fun deleteAll() {
    val _sql: String = "DELETE FROM frame_albums"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
