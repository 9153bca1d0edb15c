/*
 * Stores and reads per-source migration records in the legacy_migration_state table through Room's
 * blocking connection helper. put writes a whole entity with INSERT OR REPLACE, and sourceName is
 * the primary key, so a second put for the same source overwrites the first row. getBySourceName
 * returns that one row or null, and listAll returns every row. Both reads prepare a statement,
 * look up column indexes by name, build an entity from each stepped row and close the statement in
 * a finally block.
 */
package com.example.bestphotoframe.foundation.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class LegacyMigrationStateDao_Impl(
  __db: RoomDatabase,
) : LegacyMigrationStateDao {
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by every put; the column list in createQuery and the bind
   * indexes below must stay in the same order.
   */
  private val __insertAdapterOfLegacyMigrationStateEntity:
      EntityInsertAdapter<LegacyMigrationStateEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfLegacyMigrationStateEntity = object :
        EntityInsertAdapter<LegacyMigrationStateEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `legacy_migration_state` (`sourceName`,`sourceSha256`,`sourceCount`,`roomCount`,`completedAtEpochMillis`) VALUES (?,?,?,?,?)"

      // Bind indexes are 1-based and follow the column list: for example, sourceCount goes to
      // index 3. The Int counts are widened to Long because bindLong is the only integer binder.
      protected override fun bind(statement: SQLiteStatement, entity: LegacyMigrationStateEntity) {
        statement.bindText(1, entity.sourceName)
        statement.bindText(2, entity.sourceSha256)
        statement.bindLong(3, entity.sourceCount.toLong())
        statement.bindLong(4, entity.roomCount.toLong())
        statement.bindLong(5, entity.completedAtEpochMillis)
      }
    }
  }

  /**
   * Runs as a write (isReadOnly = false) inside a transaction (inTransaction = true), so the
   * replace is applied as one unit.
   */
  public override fun put(state: LegacyMigrationStateEntity): Unit = performBlocking(__db, false,
      true) { _connection ->
    __insertAdapterOfLegacyMigrationStateEntity.insert(_connection, state)
  }

  public override fun getBySourceName(sourceName: String): LegacyMigrationStateEntity? {
    val _sql: String = "SELECT * FROM legacy_migration_state WHERE sourceName = ? LIMIT 1"
    // Read-only access with no transaction, because a single SELECT needs no grouping.
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sourceName)
        // Indexes are resolved by name from the SELECT * result, so column order in the table does
        // not matter. A missing column throws here, before any row is read.
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfSourceCount: Int = getColumnIndexOrThrow(_stmt, "sourceCount")
        val _columnIndexOfRoomCount: Int = getColumnIndexOrThrow(_stmt, "roomCount")
        val _columnIndexOfCompletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "completedAtEpochMillis")
        val _result: LegacyMigrationStateEntity?
        if (_stmt.step()) {
          val _tmpSourceName: String
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          val _tmpSourceSha256: String
          _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          val _tmpSourceCount: Int
          // Narrowed back to Int. A value written by put began as an Int, so it round-trips
          // unchanged.
          _tmpSourceCount = _stmt.getLong(_columnIndexOfSourceCount).toInt()
          val _tmpRoomCount: Int
          _tmpRoomCount = _stmt.getLong(_columnIndexOfRoomCount).toInt()
          val _tmpCompletedAtEpochMillis: Long
          _tmpCompletedAtEpochMillis = _stmt.getLong(_columnIndexOfCompletedAtEpochMillis)
          _result = LegacyMigrationStateEntity(_tmpSourceName,_tmpSourceSha256,_tmpSourceCount,_tmpRoomCount,_tmpCompletedAtEpochMillis)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun listAll(): List<LegacyMigrationStateEntity> {
    // Sorting by the primary key gives a stable, alphabetical order. An empty table yields an
    // empty list, not null.
    val _sql: String = "SELECT * FROM legacy_migration_state ORDER BY sourceName ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSourceName: Int = getColumnIndexOrThrow(_stmt, "sourceName")
        val _columnIndexOfSourceSha256: Int = getColumnIndexOrThrow(_stmt, "sourceSha256")
        val _columnIndexOfSourceCount: Int = getColumnIndexOrThrow(_stmt, "sourceCount")
        val _columnIndexOfRoomCount: Int = getColumnIndexOrThrow(_stmt, "roomCount")
        val _columnIndexOfCompletedAtEpochMillis: Int = getColumnIndexOrThrow(_stmt,
            "completedAtEpochMillis")
        val _result: MutableList<LegacyMigrationStateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LegacyMigrationStateEntity
          val _tmpSourceName: String
          _tmpSourceName = _stmt.getText(_columnIndexOfSourceName)
          val _tmpSourceSha256: String
          _tmpSourceSha256 = _stmt.getText(_columnIndexOfSourceSha256)
          val _tmpSourceCount: Int
          _tmpSourceCount = _stmt.getLong(_columnIndexOfSourceCount).toInt()
          val _tmpRoomCount: Int
          _tmpRoomCount = _stmt.getLong(_columnIndexOfRoomCount).toInt()
          val _tmpCompletedAtEpochMillis: Long
          _tmpCompletedAtEpochMillis = _stmt.getLong(_columnIndexOfCompletedAtEpochMillis)
          _item = LegacyMigrationStateEntity(_tmpSourceName,_tmpSourceSha256,_tmpSourceCount,_tmpRoomCount,_tmpCompletedAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * An empty list, since every column maps straight to String, Int or Long.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
