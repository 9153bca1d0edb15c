/*
 * Implements FrameInboxDao over the frame_inbox table through Room's SQLite statement API. Every
 * method runs its SQL through performBlocking on the database given to the constructor. The reads
 * ask for a read-only connection without a transaction, while insertAll, deleteByMediaId and
 * deleteAll ask for a writable connection inside a transaction. Each read prepares a statement,
 * binds its 1-based parameters, looks up column indexes by name, steps through the rows to build
 * FrameInboxEntity values, and closes the statement in a finally block. The only state is the
 * database and the insert adapter, both set once in init.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
class FrameInboxDao_Impl(
  __db: RoomDatabase,
) : FrameInboxDao {
  /**
   * Every method passes this database to performBlocking, which supplies the connection each query
   * runs on.
   */
  private val db: RoomDatabase

  /**
   * Built once in init and reused by every insertAll call.
   */
  private val __insertAdapterOfFrameInboxEntity: EntityInsertAdapter<FrameInboxEntity>
  init {
    this.db = __db
    this.__insertAdapterOfFrameInboxEntity = object : EntityInsertAdapter<FrameInboxEntity>() {
      // On a conflict with an existing row's mediaId primary key, OR REPLACE swaps the old row for
      // the new one instead of failing, so inserting a known mediaId again overwrites every
      // column.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `frame_inbox` (`mediaId`,`mediaUri`,`displayName`,`mimeType`,`sourceDeviceId`,`sizeBytes`,`sha256`,`receivedAtEpochMillis`,`status`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and must follow the column order in createQuery;
      // reordering either side without the other would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: FrameInboxEntity) {
        statement.bindText(1, entity.mediaId)
        statement.bindText(2, entity.mediaUri)
        statement.bindText(3, entity.displayName)
        statement.bindText(4, entity.mimeType)
        statement.bindText(5, entity.sourceDeviceId)
        statement.bindLong(6, entity.sizeBytes)
        statement.bindText(7, entity.sha256)
        statement.bindLong(8, entity.receivedAtEpochMillis)
        statement.bindText(9, entity.status)
      }
    }
  }

  /**
   * The whole batch runs in one writable transaction, so a failure part way through leaves none of
   * it written; an empty list writes nothing.
   */
  public override fun insertAll(items: List<FrameInboxEntity>): Unit = performBlocking(db, false, true) { _connection ->
    __insertAdapterOfFrameInboxEntity.insert(_connection, items)
  }

  public override fun listAll(): List<FrameInboxEntity> {
    // Newest receipt first, with mediaId as the tie-breaker, so rows received in the same
    // millisecond still come back in a fixed order.
    val _sql: String = "SELECT * FROM frame_inbox ORDER BY receivedAtEpochMillis DESC, mediaId DESC"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indexes are looked up by column name, so the column order that SELECT * returns does not
        // matter; a missing column throws here before any row is read.
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfReceivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "receivedAtEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<FrameInboxEntity> = mutableListOf()
        // Each step() moves to the next row and returns false once the rows run out, so an empty
        // table yields an empty list.
        while (_stmt.step()) {
          val _item: FrameInboxEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpMediaUri: String
          _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpReceivedAtEpochMillis: Long
          _tmpReceivedAtEpochMillis = _stmt.getLong(_columnIndexOfReceivedAtEpochMillis)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          // Arguments must stay in FrameInboxEntity's constructor order, because they are passed
          // by position.
          _item =
              FrameInboxEntity(_tmpMediaId,_tmpMediaUri,_tmpDisplayName,_tmpMimeType,_tmpSourceDeviceId,_tmpSizeBytes,_tmpSha256,_tmpReceivedAtEpochMillis,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when reading a row throws.
        _stmt.close()
      }
    }
  }

  public override fun count(): Int {
    // COUNT(*) returns exactly one row, even on an empty table, where its value is 0.
    val _sql: String = "SELECT COUNT(*) FROM frame_inbox"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // The else branch is only a fallback for when no row comes back, and it reports 0.
        if (_stmt.step()) {
          val _tmp: Int
          // SQLite returns the count as a Long; toInt keeps only the low 32 bits, so a count above
          // Int.MAX_VALUE would not come back intact.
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

  public override fun findByMediaId(mediaId: String): FrameInboxEntity? {
    // mediaId is the primary key, so at most one row can match, and LIMIT 1 stops the scan there.
    val _sql: String = "SELECT * FROM frame_inbox WHERE mediaId = ? LIMIT 1"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfReceivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "receivedAtEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // Null when no row has this mediaId.
        val _result: FrameInboxEntity?
        if (_stmt.step()) {
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpMediaUri: String
          _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpReceivedAtEpochMillis: Long
          _tmpReceivedAtEpochMillis = _stmt.getLong(_columnIndexOfReceivedAtEpochMillis)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              FrameInboxEntity(_tmpMediaId,_tmpMediaUri,_tmpDisplayName,_tmpMimeType,_tmpSourceDeviceId,_tmpSizeBytes,_tmpSha256,_tmpReceivedAtEpochMillis,_tmpStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun findEquivalent(
    sourceDeviceId: String,
    sizeBytes: Long,
    sha256: String,
  ): FrameInboxEntity? {
    // LOWER on both sides makes the hash comparison case-insensitive, so an argument "AB12"
    // matches a stored "ab12". Device and size must match exactly. Without an ORDER BY, LIMIT 1
    // returns an arbitrary row when several match.
    val _sql: String =
        "SELECT * FROM frame_inbox WHERE sourceDeviceId = ? AND sizeBytes = ? AND LOWER(sha256) = LOWER(?) LIMIT 1"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The bind positions 1 to 3 follow the order of the placeholders in the WHERE clause:
        // device, size, hash.
        _stmt.bindText(_argIndex, sourceDeviceId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, sizeBytes)
        _argIndex = 3
        _stmt.bindText(_argIndex, sha256)
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfReceivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "receivedAtEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        // Null when no row matches all three values.
        val _result: FrameInboxEntity?
        if (_stmt.step()) {
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpMediaUri: String
          _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpReceivedAtEpochMillis: Long
          _tmpReceivedAtEpochMillis = _stmt.getLong(_columnIndexOfReceivedAtEpochMillis)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _result =
              FrameInboxEntity(_tmpMediaId,_tmpMediaUri,_tmpDisplayName,_tmpMimeType,_tmpSourceDeviceId,_tmpSizeBytes,_tmpSha256,_tmpReceivedAtEpochMillis,_tmpStatus)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun listPage(offset: Int, limit: Int): List<FrameInboxEntity> {
    // Uses the same order as listAll, so the pages line up with that list. Example: offset 20 and
    // limit 10 return the 21st to 30th newest rows.
    val _sql: String =
        "SELECT * FROM frame_inbox ORDER BY receivedAtEpochMillis DESC, mediaId DESC LIMIT ? OFFSET ?"
    return performBlocking(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // LIMIT comes before OFFSET in the SQL, so limit is bound first and offset second. In
        // SQLite a negative limit means no upper bound.
        _stmt.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, offset.toLong())
        val _columnIndexOfMediaId: Int = getColumnIndexOrThrow(_stmt, "mediaId")
        val _columnIndexOfMediaUri: Int = getColumnIndexOrThrow(_stmt, "mediaUri")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
        val _columnIndexOfSourceDeviceId: Int = getColumnIndexOrThrow(_stmt, "sourceDeviceId")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfReceivedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "receivedAtEpochMillis")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _result: MutableList<FrameInboxEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: FrameInboxEntity
          val _tmpMediaId: String
          _tmpMediaId = _stmt.getText(_columnIndexOfMediaId)
          val _tmpMediaUri: String
          _tmpMediaUri = _stmt.getText(_columnIndexOfMediaUri)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpMimeType: String
          _tmpMimeType = _stmt.getText(_columnIndexOfMimeType)
          val _tmpSourceDeviceId: String
          _tmpSourceDeviceId = _stmt.getText(_columnIndexOfSourceDeviceId)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpReceivedAtEpochMillis: Long
          _tmpReceivedAtEpochMillis = _stmt.getLong(_columnIndexOfReceivedAtEpochMillis)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          _item =
              FrameInboxEntity(_tmpMediaId,_tmpMediaUri,_tmpDisplayName,_tmpMimeType,_tmpSourceDeviceId,_tmpSizeBytes,_tmpSha256,_tmpReceivedAtEpochMillis,_tmpStatus)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteByMediaId(mediaId: String): Int {
    // Runs in a writable transaction.
    val _sql: String = "DELETE FROM frame_inbox WHERE mediaId = ?"
    return performBlocking(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mediaId)
        // A DELETE produces no rows, so a single step() carries it out.
        _stmt.step()
        // Returns how many rows the DELETE removed on this connection: 1 when the mediaId existed
        // and 0 otherwise, since mediaId is the primary key.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteAll(): Unit {
    // Empties the table in one transaction and reports no count.
    val _sql: String = "DELETE FROM frame_inbox"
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
    /**
     * Every column maps to String or Long, so no type converters are needed and the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
