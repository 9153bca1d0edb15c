/*
 * Covers RoomLegacyBootstrap.ensure, which copies legacy SharedPreferences data into Room once.
 * The sources are a JSON array of inbox items under bpf_frame_inbox/items and a JSON array of
 * transfer records under bpf_phone_transfer_history/records. A successful copy records one
 * migration-state row per source with its source and Room counts, and a later start with different
 * legacy data copies nothing more. A malformed row makes ensure throw JSONException and records no
 * state, so the copy is tried again on the next call.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.RoomLegacyBootstrap
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LegacyPrefsMigrationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = freshInstall(context)

    @After
    fun tearDown() = resetFoundationProcessState()

    /**
     * A complete legacy inbox item; the malformed-row test drops every field except mediaId.
     */
    private fun inboxItem(mediaId: String) =
        """{"mediaId":"$mediaId","mediaUri":"content://media/$mediaId","displayName":"$mediaId.jpg",""" +
            """"mimeType":"image/jpeg","sourceDeviceId":"phone-1","sizeBytes":10,"sha256":"ab","receivedAt":5}"""

    private fun writeLegacy(inbox: String, history: String) {
        // commit() writes synchronously, so ensure() sees the values at once.
        context.getSharedPreferences("bpf_frame_inbox", Context.MODE_PRIVATE).edit().putString("items", inbox).commit()
        context.getSharedPreferences("bpf_phone_transfer_history", Context.MODE_PRIVATE).edit()
            .putString("records", history).commit()
    }

    @Test
    fun legacyRowsAreCopiedOnceAcrossStarts() {
        writeLegacy("[${inboxItem("m1")}]", """[{"frameDeviceId":"frame-1","sourceKey":"k1"}]""")
        RoomLegacyBootstrap.ensure(context)
        io {
            val database = BestPhotoFrameDatabase.get(context)
            assertEquals(listOf("m1"), database.frameInboxDao().listAll().map { it.mediaId })
            // Copied inbox rows are given the status PENDING_REVIEW.
            assertEquals("PENDING_REVIEW", database.frameInboxDao().findByMediaId("m1")?.status)
            assertEquals(listOf("k1"), database.transferHistoryDao().listAll().map { it.sourceKey })
            // There is one state row per source, each recording one legacy item and one Room row,
            // so (sourceCount, roomCount) is (1, 1) twice.
            assertEquals(
                listOf(1 to 1, 1 to 1),
                database.legacyMigrationStateDao().listAll().map { it.sourceCount to it.roomCount },
            )
        }

        // The next start finds both sources recorded and leaves Room alone.
        writeLegacy("[${inboxItem("m1")},${inboxItem("m2")}]", "[]")
        // Resetting process state reopens the database as a new start would; the legacy inbox now
        // holds m1 and m2 and the history is empty.
        resetFoundationProcessState()
        RoomLegacyBootstrap.ensure(context)
        io {
            val reopened = BestPhotoFrameDatabase.get(context)
            // Both counts stay at 1: m2 is not copied and the history row is not removed, because
            // both sources are already recorded.
            assertEquals(1, reopened.frameInboxDao().count())
            assertEquals(1, reopened.transferHistoryDao().count())
        }
    }

    @Test
    fun malformedLegacyRowCopiesNothingAndIsRetried() {
        writeLegacy("""[{"mediaId":"m1"}]""", "[]")
        // The item lacks every field but mediaId, so parsing fails and ensure throws.
        assertThrows(JSONException::class.java) { RoomLegacyBootstrap.ensure(context) }
        val database = BestPhotoFrameDatabase.get(context)
        // The failed attempt writes no migration-state row.
        assertEquals(0, io { database.legacyMigrationStateDao().listAll().size })

        writeLegacy("[${inboxItem("m1")}]", "[]")
        // With valid data the same ensure() now copies the item, so the earlier failure did not
        // mark the source as done.
        RoomLegacyBootstrap.ensure(context)
        assertEquals(1, io { database.frameInboxDao().count() })
    }
}
