package com.example.bestphotoframe.foundation.database

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class BestPhotoFrameDatabase_Impl : BestPhotoFrameDatabase() {
  private val frameInboxDaoLazy: Lazy<FrameInboxDao> = lazy {
    FrameInboxDao_Impl(this)
  }

  private val frameMediaOriginDaoLazy: Lazy<FrameMediaOriginDao> = lazy {
    FrameMediaOriginDao_Impl(this)
  }

  private val transferHistoryDaoLazy: Lazy<TransferHistoryDao> = lazy {
    TransferHistoryDao_Impl(this)
  }

  private val legacyMigrationStateDaoLazy: Lazy<LegacyMigrationStateDao> = lazy {
    LegacyMigrationStateDao_Impl(this)
  }

  private val framePhotoMetadataDaoLazy: Lazy<FramePhotoMetadataDao> = lazy {
    FramePhotoMetadataDao_Impl(this)
  }

  private val frameAlbumDaoLazy: Lazy<FrameAlbumDao> = lazy {
    FrameAlbumDao_Impl(this)
  }

  private val framePhotoAlbumDaoLazy: Lazy<FramePhotoAlbumDao> = lazy {
    FramePhotoAlbumDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3,
        "4469b4c75fa466629b83202d2a196667", "d7f9887e5fda8b1c95e597a585511615") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `frame_inbox` (`mediaId` TEXT NOT NULL, `mediaUri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `sourceDeviceId` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `receivedAtEpochMillis` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`mediaId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_inbox_status` ON `frame_inbox` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_inbox_receivedAtEpochMillis` ON `frame_inbox` (`receivedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_inbox_sourceDeviceId` ON `frame_inbox` (`sourceDeviceId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `frame_media_origins` (`mediaId` TEXT NOT NULL, `sourceDeviceId` TEXT NOT NULL, `sourceKey` TEXT NOT NULL, `linkedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`sourceDeviceId`, `sourceKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_media_origins_mediaId` ON `frame_media_origins` (`mediaId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_media_origins_sourceDeviceId` ON `frame_media_origins` (`sourceDeviceId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `phone_transfer_history` (`frameDeviceId` TEXT NOT NULL, `sourceKey` TEXT NOT NULL, `displayName` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `transferredAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`frameDeviceId`, `sourceKey`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_phone_transfer_history_frameDeviceId` ON `phone_transfer_history` (`frameDeviceId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_phone_transfer_history_transferredAtEpochMillis` ON `phone_transfer_history` (`transferredAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `legacy_migration_state` (`sourceName` TEXT NOT NULL, `sourceSha256` TEXT NOT NULL, `sourceCount` INTEGER NOT NULL, `roomCount` INTEGER NOT NULL, `completedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`sourceName`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `frame_photo_metadata` (`mediaId` TEXT NOT NULL, `title` TEXT, `note` TEXT, `capturedAtEpochMillis` INTEGER, `locationText` TEXT, `favorite` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_metadata_capturedAtEpochMillis` ON `frame_photo_metadata` (`capturedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_metadata_updatedAtEpochMillis` ON `frame_photo_metadata` (`updatedAtEpochMillis`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_metadata_favorite` ON `frame_photo_metadata` (`favorite`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `frame_albums` (`albumId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `coverMediaId` TEXT, `startDateEpochMillis` INTEGER, `endDateEpochMillis` INTEGER, `locationText` TEXT, `slideshowEnabled` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`albumId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_albums_sortOrder` ON `frame_albums` (`sortOrder`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_albums_updatedAtEpochMillis` ON `frame_albums` (`updatedAtEpochMillis`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `frame_photo_albums` (`mediaId` TEXT NOT NULL, `albumId` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `addedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`mediaId`, `albumId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_albums_mediaId` ON `frame_photo_albums` (`mediaId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_albums_albumId` ON `frame_photo_albums` (`albumId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_albums_albumId_sortOrder` ON `frame_photo_albums` (`albumId`, `sortOrder`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4469b4c75fa466629b83202d2a196667')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `frame_inbox`")
        connection.execSQL("DROP TABLE IF EXISTS `frame_media_origins`")
        connection.execSQL("DROP TABLE IF EXISTS `phone_transfer_history`")
        connection.execSQL("DROP TABLE IF EXISTS `legacy_migration_state`")
        connection.execSQL("DROP TABLE IF EXISTS `frame_photo_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `frame_albums`")
        connection.execSQL("DROP TABLE IF EXISTS `frame_photo_albums`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsFrameInbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFrameInbox.put("mediaId", TableInfo.Column("mediaId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameInbox.put("mediaUri", TableInfo.Column("mediaUri", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameInbox.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameInbox.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameInbox.put("sourceDeviceId", TableInfo.Column("sourceDeviceId", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameInbox.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameInbox.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameInbox.put("receivedAtEpochMillis", TableInfo.Column("receivedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameInbox.put("status", TableInfo.Column("status", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFrameInbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFrameInbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFrameInbox.add(TableInfo.Index("index_frame_inbox_status", false, listOf("status"),
            listOf("ASC")))
        _indicesFrameInbox.add(TableInfo.Index("index_frame_inbox_receivedAtEpochMillis", false,
            listOf("receivedAtEpochMillis"), listOf("ASC")))
        _indicesFrameInbox.add(TableInfo.Index("index_frame_inbox_sourceDeviceId", false,
            listOf("sourceDeviceId"), listOf("ASC")))
        val _infoFrameInbox: TableInfo = TableInfo("frame_inbox", _columnsFrameInbox,
            _foreignKeysFrameInbox, _indicesFrameInbox)
        val _existingFrameInbox: TableInfo = read(connection, "frame_inbox")
        if (!_infoFrameInbox.equals(_existingFrameInbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |frame_inbox(com.example.bestphotoframe.foundation.database.FrameInboxEntity).
              | Expected:
              |""".trimMargin() + _infoFrameInbox + """
              |
              | Found:
              |""".trimMargin() + _existingFrameInbox)
        }
        val _columnsFrameMediaOrigins: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFrameMediaOrigins.put("mediaId", TableInfo.Column("mediaId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameMediaOrigins.put("sourceDeviceId", TableInfo.Column("sourceDeviceId", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameMediaOrigins.put("sourceKey", TableInfo.Column("sourceKey", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameMediaOrigins.put("linkedAtEpochMillis", TableInfo.Column("linkedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFrameMediaOrigins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFrameMediaOrigins: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFrameMediaOrigins.add(TableInfo.Index("index_frame_media_origins_mediaId", false,
            listOf("mediaId"), listOf("ASC")))
        _indicesFrameMediaOrigins.add(TableInfo.Index("index_frame_media_origins_sourceDeviceId",
            false, listOf("sourceDeviceId"), listOf("ASC")))
        val _infoFrameMediaOrigins: TableInfo = TableInfo("frame_media_origins",
            _columnsFrameMediaOrigins, _foreignKeysFrameMediaOrigins, _indicesFrameMediaOrigins)
        val _existingFrameMediaOrigins: TableInfo = read(connection, "frame_media_origins")
        if (!_infoFrameMediaOrigins.equals(_existingFrameMediaOrigins)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |frame_media_origins(com.example.bestphotoframe.foundation.database.FrameMediaOriginEntity).
              | Expected:
              |""".trimMargin() + _infoFrameMediaOrigins + """
              |
              | Found:
              |""".trimMargin() + _existingFrameMediaOrigins)
        }
        val _columnsTransferHistory: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTransferHistory.put("frameDeviceId", TableInfo.Column("frameDeviceId", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("sourceKey", TableInfo.Column("sourceKey", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTransferHistory.put("transferredAtEpochMillis",
            TableInfo.Column("transferredAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTransferHistory: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTransferHistory: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTransferHistory.add(TableInfo.Index("index_phone_transfer_history_frameDeviceId",
            false, listOf("frameDeviceId"), listOf("ASC")))
        _indicesTransferHistory.add(
            TableInfo.Index("index_phone_transfer_history_transferredAtEpochMillis", false,
            listOf("transferredAtEpochMillis"), listOf("ASC")))
        val _infoTransferHistory: TableInfo = TableInfo("phone_transfer_history",
            _columnsTransferHistory, _foreignKeysTransferHistory, _indicesTransferHistory)
        val _existingTransferHistory: TableInfo = read(connection, "phone_transfer_history")
        if (!_infoTransferHistory.equals(_existingTransferHistory)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |phone_transfer_history(com.example.bestphotoframe.foundation.database.TransferHistoryEntity).
              | Expected:
              |""".trimMargin() + _infoTransferHistory + """
              |
              | Found:
              |""".trimMargin() + _existingTransferHistory)
        }
        val _columnsLegacyMigrationState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLegacyMigrationState.put("sourceName", TableInfo.Column("sourceName", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegacyMigrationState.put("sourceSha256", TableInfo.Column("sourceSha256", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegacyMigrationState.put("sourceCount", TableInfo.Column("sourceCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegacyMigrationState.put("roomCount", TableInfo.Column("roomCount", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLegacyMigrationState.put("completedAtEpochMillis",
            TableInfo.Column("completedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLegacyMigrationState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLegacyMigrationState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLegacyMigrationState: TableInfo = TableInfo("legacy_migration_state",
            _columnsLegacyMigrationState, _foreignKeysLegacyMigrationState,
            _indicesLegacyMigrationState)
        val _existingLegacyMigrationState: TableInfo = read(connection, "legacy_migration_state")
        if (!_infoLegacyMigrationState.equals(_existingLegacyMigrationState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |legacy_migration_state(com.example.bestphotoframe.foundation.database.LegacyMigrationStateEntity).
              | Expected:
              |""".trimMargin() + _infoLegacyMigrationState + """
              |
              | Found:
              |""".trimMargin() + _existingLegacyMigrationState)
        }
        val _columnsFramePhotoMetadata: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFramePhotoMetadata.put("mediaId", TableInfo.Column("mediaId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoMetadata.put("title", TableInfo.Column("title", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoMetadata.put("note", TableInfo.Column("note", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoMetadata.put("capturedAtEpochMillis",
            TableInfo.Column("capturedAtEpochMillis", "INTEGER", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoMetadata.put("locationText", TableInfo.Column("locationText", "TEXT",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoMetadata.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoMetadata.put("createdAtEpochMillis",
            TableInfo.Column("createdAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoMetadata.put("updatedAtEpochMillis",
            TableInfo.Column("updatedAtEpochMillis", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFramePhotoMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFramePhotoMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFramePhotoMetadata.add(
            TableInfo.Index("index_frame_photo_metadata_capturedAtEpochMillis", false,
            listOf("capturedAtEpochMillis"), listOf("ASC")))
        _indicesFramePhotoMetadata.add(
            TableInfo.Index("index_frame_photo_metadata_updatedAtEpochMillis", false,
            listOf("updatedAtEpochMillis"), listOf("ASC")))
        _indicesFramePhotoMetadata.add(TableInfo.Index("index_frame_photo_metadata_favorite", false,
            listOf("favorite"), listOf("ASC")))
        val _infoFramePhotoMetadata: TableInfo = TableInfo("frame_photo_metadata",
            _columnsFramePhotoMetadata, _foreignKeysFramePhotoMetadata, _indicesFramePhotoMetadata)
        val _existingFramePhotoMetadata: TableInfo = read(connection, "frame_photo_metadata")
        if (!_infoFramePhotoMetadata.equals(_existingFramePhotoMetadata)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |frame_photo_metadata(com.example.bestphotoframe.foundation.database.FramePhotoMetadataEntity).
              | Expected:
              |""".trimMargin() + _infoFramePhotoMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingFramePhotoMetadata)
        }
        val _columnsFrameAlbums: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFrameAlbums.put("albumId", TableInfo.Column("albumId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("description", TableInfo.Column("description", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("coverMediaId", TableInfo.Column("coverMediaId", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("startDateEpochMillis", TableInfo.Column("startDateEpochMillis",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("endDateEpochMillis", TableInfo.Column("endDateEpochMillis",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("locationText", TableInfo.Column("locationText", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("slideshowEnabled", TableInfo.Column("slideshowEnabled", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("createdAtEpochMillis", TableInfo.Column("createdAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFrameAlbums.put("updatedAtEpochMillis", TableInfo.Column("updatedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFrameAlbums: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFrameAlbums: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFrameAlbums.add(TableInfo.Index("index_frame_albums_sortOrder", false,
            listOf("sortOrder"), listOf("ASC")))
        _indicesFrameAlbums.add(TableInfo.Index("index_frame_albums_updatedAtEpochMillis", false,
            listOf("updatedAtEpochMillis"), listOf("ASC")))
        val _infoFrameAlbums: TableInfo = TableInfo("frame_albums", _columnsFrameAlbums,
            _foreignKeysFrameAlbums, _indicesFrameAlbums)
        val _existingFrameAlbums: TableInfo = read(connection, "frame_albums")
        if (!_infoFrameAlbums.equals(_existingFrameAlbums)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |frame_albums(com.example.bestphotoframe.foundation.database.FrameAlbumEntity).
              | Expected:
              |""".trimMargin() + _infoFrameAlbums + """
              |
              | Found:
              |""".trimMargin() + _existingFrameAlbums)
        }
        val _columnsFramePhotoAlbums: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFramePhotoAlbums.put("mediaId", TableInfo.Column("mediaId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoAlbums.put("albumId", TableInfo.Column("albumId", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoAlbums.put("sortOrder", TableInfo.Column("sortOrder", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFramePhotoAlbums.put("addedAtEpochMillis", TableInfo.Column("addedAtEpochMillis",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFramePhotoAlbums: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFramePhotoAlbums: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFramePhotoAlbums.add(TableInfo.Index("index_frame_photo_albums_mediaId", false,
            listOf("mediaId"), listOf("ASC")))
        _indicesFramePhotoAlbums.add(TableInfo.Index("index_frame_photo_albums_albumId", false,
            listOf("albumId"), listOf("ASC")))
        _indicesFramePhotoAlbums.add(TableInfo.Index("index_frame_photo_albums_albumId_sortOrder",
            false, listOf("albumId", "sortOrder"), listOf("ASC", "ASC")))
        val _infoFramePhotoAlbums: TableInfo = TableInfo("frame_photo_albums",
            _columnsFramePhotoAlbums, _foreignKeysFramePhotoAlbums, _indicesFramePhotoAlbums)
        val _existingFramePhotoAlbums: TableInfo = read(connection, "frame_photo_albums")
        if (!_infoFramePhotoAlbums.equals(_existingFramePhotoAlbums)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |frame_photo_albums(com.example.bestphotoframe.foundation.database.FramePhotoAlbumEntity).
              | Expected:
              |""".trimMargin() + _infoFramePhotoAlbums + """
              |
              | Found:
              |""".trimMargin() + _existingFramePhotoAlbums)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "frame_inbox",
        "frame_media_origins", "phone_transfer_history", "legacy_migration_state",
        "frame_photo_metadata", "frame_albums", "frame_photo_albums")
  }

  public override fun clearAllTables() {
    super.performClear(false, "frame_inbox", "frame_media_origins", "phone_transfer_history",
        "legacy_migration_state", "frame_photo_metadata", "frame_albums", "frame_photo_albums")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out
      Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(FrameInboxDao::class, FrameInboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FrameMediaOriginDao::class,
        FrameMediaOriginDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TransferHistoryDao::class, TransferHistoryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LegacyMigrationStateDao::class,
        LegacyMigrationStateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FramePhotoMetadataDao::class,
        FramePhotoMetadataDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FrameAlbumDao::class, FrameAlbumDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(FramePhotoAlbumDao::class,
        FramePhotoAlbumDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun frameInboxDao(): FrameInboxDao = frameInboxDaoLazy.value

  public override fun frameMediaOriginDao(): FrameMediaOriginDao = frameMediaOriginDaoLazy.value

  public override fun transferHistoryDao(): TransferHistoryDao = transferHistoryDaoLazy.value

  public override fun legacyMigrationStateDao(): LegacyMigrationStateDao =
      legacyMigrationStateDaoLazy.value

  public override fun framePhotoMetadataDao(): FramePhotoMetadataDao =
      framePhotoMetadataDaoLazy.value

  public override fun frameAlbumDao(): FrameAlbumDao = frameAlbumDaoLazy.value

  public override fun framePhotoAlbumDao(): FramePhotoAlbumDao = framePhotoAlbumDaoLazy.value
}
