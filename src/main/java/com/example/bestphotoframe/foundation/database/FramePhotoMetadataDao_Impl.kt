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
public class FramePhotoMetadataDao_Impl(
  __db: RoomDatabase,
) : FramePhotoMetadataDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfFramePhotoMetadataEntity:
      EntityInsertAdapter<FramePhotoMetadataEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfFramePhotoMetadataEntity = object :
        EntityInsertAdapter<FramePhotoMetadataEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `frame_photo_metadata` (`mediaId`,`title`,`note`,`capturedAtEpochMillis`,`locationText`,`favorite`,`createdAtEpochMillis`,`updatedAtEpochMillis`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: FramePhotoMetadataEntity) {
        statement.bindText(1, entity.mediaId)
        val _tmpTitle: String? = entity.title
        if (_tmpTitle == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpTitle)
        }
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpNote)
        }
        val _tmpCapturedAtEpochMillis: Long? = entity.capturedAtEpochMillis
        if (_tmpCapturedAtEpochMillis == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpCapturedAtEpochMillis)
        }
        val _tmpLocationText: String? = entity.locationText
        if (_tmpLocationText == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpLocationText)
        }
        val _tmpFavorite: Int = if (entity.favorite) 1 else 0
        statement.bindLong(6, _tmpFavorite.toLong())
        statement.bindLong(7, entity.createdAtEpochMillis)
        statement.bindLong(8, entity.updatedAtEpochMillis)
      }
    }
  }

  public override fun put(metadata: FramePhotoMetadataEntity): Unit =
      performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfFramePhotoMetadataEntity.insert(_connection, metadata)
  }

  public override fun get(mediaId: String): FramePhotoMetadataEntity? {
    val _sql: String = "SELECT * FROM frame_photo_metadata WHERE mediaId = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCapturedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "capturedAtEpochMillis")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "locationText")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: FramePhotoMetadataEntity?
        if (_stmt.step()) {
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCapturedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfCapturedAtEpochMillis)) {
            _tmpCapturedAtEpochMillis = null
          } else {
            _tmpCapturedAtEpochMillis = _stmt.getLong(_columnIndexOfCapturedAtEpochMillis)
          }
          val _tmpLocationText: String?
          if (_stmt.isNull(_columnIndexOfLocationText)) {
            _tmpLocationText = null
          } else {
            _tmpLocationText = _stmt.getText(_columnIndexOfLocationText)
          }
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _result = FramePhotoMetadataEntity(_tmpMediaId,_tmpTitle,_tmpNote,_tmpCapturedAtEpochMillis,_tmpLocationText,_tmpFavorite,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun listAll(): List<FramePhotoMetadataEntity> {
    val _sql: String = "SELECT * FROM frame_photo_metadata ORDER BY mediaId ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCapturedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "capturedAtEpochMillis")
        val _columnIndexOfLocationText: Int = getColumnIndexOrThrow(_stmt, "locationText")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfCreatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMillis")
        val _columnIndexOfUpdatedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMillis")
        val _result: MutableList<FramePhotoMetadataEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FramePhotoMetadataEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpCapturedAtEpochMillis: Long?
          if (_stmt.isNull(_columnIndexOfCapturedAtEpochMillis)) {
            _tmpCapturedAtEpochMillis = null
          } else {
            _tmpCapturedAtEpochMillis = _stmt.getLong(_columnIndexOfCapturedAtEpochMillis)
          }
          val _tmpLocationText: String?
          if (_stmt.isNull(_columnIndexOfLocationText)) {
            _tmpLocationText = null
          } else {
            _tmpLocationText = _stmt.getText(_columnIndexOfLocationText)
          }
          val _tmpFavorite: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp != 0
          val _tmpCreatedAtEpochMillis: Long
          _tmpCreatedAtEpochMillis = _stmt.getLong(_columnIndexOfCreatedAtEpochMillis)
          val _tmpUpdatedAtEpochMillis: Long
          _tmpUpdatedAtEpochMillis = _stmt.getLong(_columnIndexOfUpdatedAtEpochMillis)
          _item = FramePhotoMetadataEntity(_tmpMediaId,_tmpTitle,_tmpNote,_tmpCapturedAtEpochMillis,_tmpLocationText,_tmpFavorite,_tmpCreatedAtEpochMillis,_tmpUpdatedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM frame_photo_metadata"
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

  public override fun delete(mediaId: String) {
    val _sql: String = "DELETE FROM frame_photo_metadata WHERE mediaId = ?"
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

  public override fun deleteAll() {
    val _sql: String = "DELETE FROM frame_photo_metadata"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
