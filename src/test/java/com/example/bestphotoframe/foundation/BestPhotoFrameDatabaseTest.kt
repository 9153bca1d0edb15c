/*
 * Checks that a database file at version 1, written by hand, is upgraded by Room to version 3, and
 * that every DAO stores and reads back its entity. The test creates the version 1 tables, indexes
 * and one inbox row with plain SQLiteDatabase. It then opens BestPhotoFrameDatabase on the IO
 * dispatcher, checks the rows the migrations produce and writes one entity of each kind. Finally
 * it drops the process singletons and reopens the file to read everything back. setUp deletes any
 * earlier file and tearDown clears the singletons, so each run starts as a new install.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.FrameAlbumEntity
import com.example.bestphotoframe.foundation.database.FrameMediaOriginEntity
import com.example.bestphotoframe.foundation.database.FramePhotoAlbumEntity
import com.example.bestphotoframe.foundation.database.FramePhotoMetadataEntity
import com.example.bestphotoframe.foundation.database.LegacyMigrationStateEntity
import com.example.bestphotoframe.foundation.database.TransferHistoryEntity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BestPhotoFrameDatabaseTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = freshInstall(context)

    @After
    fun tearDown() = resetFoundationProcessState()

    @Test
    fun version1DatabaseMigratesToVersion3AndDaosRoundTrip() {
        // The same file name freshInstall deletes; the parent folder may not exist yet on a new
        // install, so it is created before SQLite opens the file.
        val file = context.getDatabasePath("best_photo_frame.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `frame_inbox` (`mediaId` TEXT NOT NULL, `mediaUri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `sourceDeviceId` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `receivedAtEpochMillis` INTEGER NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`mediaId`))")
            db.execSQL("CREATE INDEX `index_frame_inbox_status` ON `frame_inbox` (`status`)")
            db.execSQL("CREATE INDEX `index_frame_inbox_receivedAtEpochMillis` ON `frame_inbox` (`receivedAtEpochMillis`)")
            db.execSQL("CREATE INDEX `index_frame_inbox_sourceDeviceId` ON `frame_inbox` (`sourceDeviceId`)")
            db.execSQL("CREATE TABLE `phone_transfer_history` (`frameDeviceId` TEXT NOT NULL, `sourceKey` TEXT NOT NULL, `displayName` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `transferredAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`frameDeviceId`, `sourceKey`))")
            db.execSQL("CREATE INDEX `index_phone_transfer_history_frameDeviceId` ON `phone_transfer_history` (`frameDeviceId`)")
            db.execSQL("CREATE INDEX `index_phone_transfer_history_transferredAtEpochMillis` ON `phone_transfer_history` (`transferredAtEpochMillis`)")
            db.execSQL("CREATE TABLE `legacy_migration_state` (`sourceName` TEXT NOT NULL, `sourceSha256` TEXT NOT NULL, `sourceCount` INTEGER NOT NULL, `roomCount` INTEGER NOT NULL, `completedAtEpochMillis` INTEGER NOT NULL, PRIMARY KEY(`sourceName`))")
            // One inbox row, m1, received at 1_000; the first migration turns it into the metadata
            // row checked below.
            db.execSQL(
                "INSERT INTO frame_inbox VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("m1", "content://media/1", "a.jpg", "image/jpeg", "phone-1", 10L, "ab", 1_000L, "FRAME_INCLUDED"),
            )
            // Setting user_version to 1 makes Room run the migrations from 1 when it opens the
            // file, instead of creating a new database.
            db.version = 1
        }

        // Same mediaId as the migrated row but different values, so put() has to replace that row
        // for the later listAll to return exactly this entity.
        val metadata = FramePhotoMetadataEntity("m1", "Title", "Note", 5L, "Paris", true, 1_000L, 2_000L)
        // Album a1 and the membership both point at m1, so the reopened reads cover rows that
        // refer to one another.
        val album = FrameAlbumEntity("a1", "Trip", null, "m1", 1L, null, "Rome", true, 0, 3L, 4L)
        val membership = FramePhotoAlbumEntity("m1", "a1", 2, 5L)
        val origin = FrameMediaOriginEntity("m1", "phone-1", "k".repeat(64), 6L)
        val history = TransferHistoryEntity("frame-1", "key-1", "a.jpg", 10L, 7L)
        val state = LegacyMigrationStateEntity("source", "sha", 1, 1, 8L)
        io {
            val database = BestPhotoFrameDatabase.get(context)
            // 1 -> 2 gives each inbox photo a metadata row dated at its arrival; 2 -> 3 adds origins.
            assertEquals(
                FramePhotoMetadataEntity("m1", null, null, null, null, false, 1_000L, 1_000L),
                database.framePhotoMetadataDao().get("m1"),
            )
            // A count of 0 shows the second migration creates the origins table without filling
            // it.
            assertEquals(0, database.frameMediaOriginDao().count())
            database.framePhotoMetadataDao().put(metadata)
            database.frameAlbumDao().put(album)
            database.framePhotoAlbumDao().put(membership)
            database.frameMediaOriginDao().put(origin)
            // A list with one entry, so listAll on the reopened file must return exactly that one.
            database.transferHistoryDao().insertAll(listOf(history))
            database.legacyMigrationStateDao().put(state)
        }

        // A second process opens the upgraded file: the identity hash written by the migration
        // must match, and every row reads back as stored.
        resetFoundationProcessState()
        io {
            val reopened = BestPhotoFrameDatabase.get(context)
            assertEquals(listOf(metadata), reopened.framePhotoMetadataDao().listAll())
            assertEquals(album, reopened.frameAlbumDao().get("a1"))
            assertEquals(listOf(membership), reopened.framePhotoAlbumDao().listForAlbum("a1"))
            assertEquals(origin, reopened.frameMediaOriginDao().findBySource("phone-1", "k".repeat(64)))
            assertEquals(listOf(history), reopened.transferHistoryDao().listAll())
            assertEquals(state, reopened.legacyMigrationStateDao().getBySourceName("source"))
            // deleteForFrame returns the number of rows removed; there was one history row for
            // frame-1.
            assertEquals(1, reopened.transferHistoryDao().deleteForFrame("frame-1"))
            // After the delete, get() returns null instead of failing.
            reopened.framePhotoMetadataDao().delete("m1")
            assertNull(reopened.framePhotoMetadataDao().get("m1"))
        }
    }
}
