/*
 * Defines the app's Room database over seven entity tables and exposes one DAO per table. Callers
 * reach it through get, which builds one process-wide instance on first use, using double-checked
 * locking on the companion. Two migrations upgrade stored databases: 1 to 2 adds the photo
 * metadata, album and photo-album tables and seeds a metadata row for each existing inbox item,
 * and 2 to 3 adds the media origin table. No destructive fallback is configured, so Room fails to
 * open a stored version that has no migration path to SCHEMA_VERSION.
 */
package com.example.bestphotoframe.foundation.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version comes from SCHEMA_VERSION, so the migration chain must end at that number;
 * exportSchema = false stops Room from writing a schema JSON file.
 */
@Database(
    entities = [
        FrameInboxEntity::class,
        TransferHistoryEntity::class,
        LegacyMigrationStateEntity::class,
        FramePhotoMetadataEntity::class,
        FrameAlbumEntity::class,
        FramePhotoAlbumEntity::class,
        FrameMediaOriginEntity::class,
    ],
    version = BestPhotoFrameDatabase.SCHEMA_VERSION,
    exportSchema = false,
)
abstract class BestPhotoFrameDatabase : RoomDatabase() {
    abstract fun frameInboxDao(): FrameInboxDao

    abstract fun transferHistoryDao(): TransferHistoryDao

    abstract fun legacyMigrationStateDao(): LegacyMigrationStateDao

    abstract fun framePhotoMetadataDao(): FramePhotoMetadataDao

    abstract fun frameAlbumDao(): FrameAlbumDao

    abstract fun framePhotoAlbumDao(): FramePhotoAlbumDao

    abstract fun frameMediaOriginDao(): FrameMediaOriginDao

    companion object {
        /**
         * Equals the end of MIGRATION_2_3, so a version 1 database is upgraded by running 1 to 2
         * and then 2 to 3.
         */
        const val SCHEMA_VERSION = 3
        private const val DATABASE_NAME = "best_photo_frame.db"

        /**
         * Volatile makes a write by one thread visible to the unsynchronized first read in get on
         * other threads.
         */
        @Volatile
        private var instance: BestPhotoFrameDatabase? = null

        /**
         * Room checks the migrated tables against the entity definitions, so a column type,
         * nullability or index that differs here makes the open fail.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `frame_photo_metadata` (`mediaId` TEXT NOT NULL, `title` TEXT, `note` TEXT, `capturedAtEpochMillis` INTEGER, `locationText` TEXT, `favorite` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_metadata_capturedAtEpochMillis` ON `frame_photo_metadata` (`capturedAtEpochMillis`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_metadata_updatedAtEpochMillis` ON `frame_photo_metadata` (`updatedAtEpochMillis`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_metadata_favorite` ON `frame_photo_metadata` (`favorite`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `frame_albums` (`albumId` TEXT NOT NULL, `name` TEXT NOT NULL, `description` TEXT, `coverMediaId` TEXT, `startDateEpochMillis` INTEGER, `endDateEpochMillis` INTEGER, `locationText` TEXT, `slideshowEnabled` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `createdAtEpochMillis` INTEGER NOT NULL, `updatedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`albumId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_albums_sortOrder` ON `frame_albums` (`sortOrder`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_albums_updatedAtEpochMillis` ON `frame_albums` (`updatedAtEpochMillis`)")
                db.execSQL("CREATE TABLE IF NOT EXISTS `frame_photo_albums` (`mediaId` TEXT NOT NULL, `albumId` TEXT NOT NULL, `sortOrder` INTEGER NOT NULL, `addedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`mediaId`, `albumId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_albums_mediaId` ON `frame_photo_albums` (`mediaId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_albums_albumId` ON `frame_photo_albums` (`albumId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_photo_albums_albumId_sortOrder` ON `frame_photo_albums` (`albumId`, `sortOrder`)")
                // Seeds a metadata row for each inbox row, with favorite set to 0 and the receive
                // time used for both timestamps; INSERT OR IGNORE skips any mediaId that already
                // has a row instead of failing on the primary key.
                db.execSQL(
                    "INSERT OR IGNORE INTO `frame_photo_metadata` (`mediaId`, `title`, `note`, `capturedAtEpochMillis`, `locationText`, `favorite`, `createdAtEpochMillis`, `updatedAtEpochMillis`) " +
                        "SELECT `mediaId`, NULL, NULL, NULL, NULL, 0, `receivedAtEpochMillis`, `receivedAtEpochMillis` FROM `frame_inbox`"
                )
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // The primary key (sourceDeviceId, sourceKey) links each source item to at most
                // one mediaId, while one mediaId can have several origins; the mediaId index lets
                // lookups in that direction avoid a table scan.
                db.execSQL("CREATE TABLE IF NOT EXISTS `frame_media_origins` (`mediaId` TEXT NOT NULL, `sourceDeviceId` TEXT NOT NULL, `sourceKey` TEXT NOT NULL, `linkedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`sourceDeviceId`, `sourceKey`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_media_origins_mediaId` ON `frame_media_origins` (`mediaId`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_frame_media_origins_sourceDeviceId` ON `frame_media_origins` (`sourceDeviceId`)")
            }
        }

        /**
         * The outer read skips the lock once the instance is built. The inner read inside
         * synchronized stops two threads that both saw null from building two databases. Storing
         * applicationContext keeps the singleton from holding the caller's own context.
         */
        fun get(context: Context): BestPhotoFrameDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    BestPhotoFrameDatabase::class.java,
                    DATABASE_NAME,
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                    .build()
                    .also { instance = it }
            }
    }
}
