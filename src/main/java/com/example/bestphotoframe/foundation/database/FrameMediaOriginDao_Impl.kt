/*
 * Implements FrameMediaOriginDao against the frame_media_origins table of a RoomDatabase, turning
 * each call into one prepared SQL statement run through performBlocking. put and the two deletes
 * run as writable work inside a transaction, while the four reads run read-only outside one. Each
 * method prepares its statement, binds arguments by 1-based position, steps it, maps rows to
 * FrameMediaOriginEntity by column name and closes the statement in a finally block, so no
 * statement outlives its call. The only shared state is the database handle and a single insert
 * adapter built once in init.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("ktlint")
public class FrameMediaOriginDao_Impl(
  __db: RoomDatabase,
) : FrameMediaOriginDao {
  /**
   * Database that every statement runs against; it is set once in init and never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Holds the insert statement text and the entity-to-parameter binding that put reuses on every
   * call.
   */
  private val __insertAdapterOfFrameMediaOriginEntity: EntityInsertAdapter<FrameMediaOriginEntity>
  init {
    this.__db = __db
    // REPLACE means a put with an existing (sourceDeviceId, sourceKey) key overwrites that row,
    // so mediaId and linkedAtEpochMillis take the newer values instead of failing.
    this.__insertAdapterOfFrameMediaOriginEntity = object : EntityInsertAdapter<FrameMediaOriginEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `frame_media_origins` (`mediaId`,`sourceDeviceId`,`sourceKey`,`linkedAtEpochMillis`) VALUES (?,?,?,?)"

      // Binding is by position, so this order must match the column list in createQuery: 1
      // mediaId, 2 sourceDeviceId, 3 sourceKey, 4 linkedAtEpochMillis.
      protected override fun bind(statement: SQLiteStatement, entity: FrameMediaOriginEntity) {
        statement.bindText(1, entity.mediaId)
        statement.bindText(2, entity.sourceDeviceId)
        statement.bindText(3, entity.sourceKey)
        statement.bindLong(4, entity.linkedAtEpochMillis)
      }
    }
  }

  /**
   * Runs writable and in a transaction. Because of REPLACE, putting a second origin for the same
   * source pair leaves one row: (deviceA, key1) first linked to m1 and then to m2 ends up pointing
   * at m2.
   */
  public override fun put(origin: FrameMediaOriginEntity): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfFrameMediaOriginEntity.insert(_connection, origin)
  }

  /**
   * Returns every origin, oldest link first. Rows with the same linkedAtEpochMillis fall back to
   * sourceDeviceId and then sourceKey, so repeated calls give the same order. An empty table
   * yields an empty list.
   */
  public override fun listAll(): List<FrameMediaOriginEntity> {
    val _sql: String =
        "SELECT * FROM frame_media_origins ORDER BY linkedAtEpochMillis ASC, sourceDeviceId ASC, sourceKey ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the row loop, so the mapping does
        // not depend on the table's physical column order. A missing column throws here, before
        // any row is read.
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfLinkedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "linkedAtEpochMillis")
        val _result: MutableList<FrameMediaOriginEntity> = mutableListOf()
        // step returns false after the last row, which ends the loop; each row becomes one entity,
        // kept in query order.
        while (_stmt.step()) {
          val _item: FrameMediaOriginEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpLinkedAtEpochMillis: Long
          _tmpLinkedAtEpochMillis = _stmt.getLong(_columnIndexOfLinkedAtEpochMillis)
          _item = FrameMediaOriginEntity(_tmpMediaId,_tmpSourceDeviceId,_tmpSourceKey,_tmpLinkedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a read or the entity constructor
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Returns only the origins linked to the given media, in the same order as listAll; an unknown
   * mediaId gives an empty list.
   */
  public override fun listForMedia(mediaId: String): List<FrameMediaOriginEntity> {
    // The two tie-break columns are the primary key, so the order is fully determined.
    val _sql: String =
        "SELECT * FROM frame_media_origins WHERE mediaId = ? ORDER BY linkedAtEpochMillis ASC, sourceDeviceId ASC, sourceKey ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The mediaId is bound as a parameter rather than spliced into the SQL, so any string
        // value is matched literally.
        _stmt.bindText(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfLinkedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "linkedAtEpochMillis")
        val _result: MutableList<FrameMediaOriginEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FrameMediaOriginEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpLinkedAtEpochMillis: Long
          _tmpLinkedAtEpochMillis = _stmt.getLong(_columnIndexOfLinkedAtEpochMillis)
          _item = FrameMediaOriginEntity(_tmpMediaId,_tmpSourceDeviceId,_tmpSourceKey,_tmpLinkedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun findBySource(sourceDeviceId: String, sourceKey: String): FrameMediaOriginEntity? {
    // The source pair is the primary key, so at most one row matches. Returns null when nothing
    // matches.
    val _sql: String =
        "SELECT * FROM frame_media_origins WHERE sourceDeviceId = ? AND sourceKey = ? LIMIT 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceDeviceId)
        _argIndex = 2
        _stmt.bindText(_argIndex, sourceKey)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfLinkedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "linkedAtEpochMillis")
        val _result: FrameMediaOriginEntity?
        if (_stmt.step()) {
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpLinkedAtEpochMillis: Long
          _tmpLinkedAtEpochMillis = _stmt.getLong(_columnIndexOfLinkedAtEpochMillis)
          _result = FrameMediaOriginEntity(_tmpMediaId,_tmpSourceDeviceId,_tmpSourceKey,_tmpLinkedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the total number of origin rows across all media.
   */
  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM frame_media_origins"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) without GROUP BY returns exactly one row, so the else branch is only a
        // fallback. The value is read as a Long and narrowed to Int.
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
   * Removes every origin whose mediaId matches, across all devices. Deleting for a mediaId that
   * has no rows changes nothing and does not fail.
   */
  public override fun deleteForMedia(mediaId: String) {
    val _sql: String = "DELETE FROM frame_media_origins WHERE mediaId = ?"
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
   * Empties the table in one writable transaction; the table itself and its indices remain.
   */
  public override fun deleteAll() {
    val _sql: String = "DELETE FROM frame_media_origins"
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
     * The list is empty because every column maps directly to text or integer, so no type
     * converters are involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
