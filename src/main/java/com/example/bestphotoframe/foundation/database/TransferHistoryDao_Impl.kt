package com.example.bestphotoframe.foundation.database

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated

import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
class TransferHistoryDao_Impl(
  __db: RoomDatabase,
) : TransferHistoryDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfTransferHistoryEntity: EntityInsertAdapter<TransferHistoryEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTransferHistoryEntity = object : EntityInsertAdapter<TransferHistoryEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `phone_transfer_history` (`frameDeviceId`,`sourceKey`,`displayName`,`sizeBytes`,`transferredAtEpochMillis`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TransferHistoryEntity) {
        statement.bindText(1, entity.frameDeviceId)
        statement.bindText(2, entity.sourceKey)
        statement.bindText(3, entity.displayName)
        statement.bindLong(4, entity.sizeBytes)
        statement.bindLong(5, entity.transferredAtEpochMillis)
      }
    }
  }

  public override fun insertAll(items: List<TransferHistoryEntity>): Unit {
    performBlocking(__db, false, true) { _connection ->
      __insertAdapterOfTransferHistoryEntity.insert(_connection, items)
    }
  }

  public override fun listAll(): List<TransferHistoryEntity> {
    val _sql: String = "SELECT * FROM phone_transfer_history ORDER BY transferredAtEpochMillis DESC, frameDeviceId ASC, sourceKey ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfFrameDeviceId: Int = getColumnIndexOrThrow(_stmt, "frameDeviceId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfSizeBytes: Int = getColumnIndexOrThrow(_stmt, "sizeBytes")
        val _columnIndexOfTransferredAtEpochMillis: Int = getColumnIndexOrThrow(_stmt, "transferredAtEpochMillis")
        val _result: MutableList<TransferHistoryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: TransferHistoryEntity
          val _tmpFrameDeviceId: String
          _tmpFrameDeviceId = _stmt.getText(_columnIndexOfFrameDeviceId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpSizeBytes: Long
          _tmpSizeBytes = _stmt.getLong(_columnIndexOfSizeBytes)
          val _tmpTransferredAtEpochMillis: Long
          _tmpTransferredAtEpochMillis = _stmt.getLong(_columnIndexOfTransferredAtEpochMillis)
          _item = TransferHistoryEntity(_tmpFrameDeviceId,_tmpSourceKey,_tmpDisplayName,_tmpSizeBytes,_tmpTransferredAtEpochMillis)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM phone_transfer_history"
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

  public override fun deleteAll() {
    val _sql: String = "DELETE FROM phone_transfer_history"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun deleteForFrame(frameDeviceId: String): Int {
    val _sql: String = "DELETE FROM phone_transfer_history WHERE frameDeviceId = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, frameDeviceId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
