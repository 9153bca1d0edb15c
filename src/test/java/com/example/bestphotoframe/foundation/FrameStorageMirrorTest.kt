/*
 * Checks the stored mirror of the frame's catalog. One inbox row is inserted, refreshNow writes
 * the mirror, and inspectPersistentStorage reads it back as a valid trial. Editing catalog.json
 * directly through FrameStorageDocumentStore changes the catalog text but not its recorded
 * SHA-256, so the inspection reports INVALID with catalog_sha256_mismatch. A further refresh
 * rewrites the pair, keeping the storage id and raising the catalog generation by one.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.FrameInboxEntity
import com.example.bestphotoframe.foundation.storage.FrameStorageDocumentStore
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror
import com.example.bestphotoframe.foundation.storage.FrameStorageRecoveryState
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameStorageMirrorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        freshInstall(context)
        MediaStoreStandIn.install(context)
    }

    @After
    fun tearDown() = resetFoundationProcessState()

    @Test
    fun snapshotIsReadBackAndATamperedCatalogIsRejected() {
        io {
            // The row's display name is a.jpg; the tampering step later swaps that name inside the
            // catalog text.
            BestPhotoFrameDatabase.get(context).frameInboxDao().insertAll(
                listOf(FrameInboxEntity("m1", "content://media/external/images/media/9", "a.jpg", "image/jpeg", "phone-1", 10L, "ab", 5L, "FRAME_INCLUDED")),
            )
        }
        // refreshNow runs inside io{}, like the insert, and must report true.
        assertTrue(io { FrameStorageMirror.refreshNow(context) })
        val first = FrameStorageMirror.inspectPersistentStorage(context)
        // One included photo gives the state VALID_TRIAL with a media count of 1.
        assertEquals(FrameStorageRecoveryState.VALID_TRIAL, first.state)
        assertEquals(1, first.mediaCount)

        val catalog = FrameStorageMirror.readRecoveryDocuments(context)!!.catalogJson
        // Only the catalog bytes change, so they no longer match the SHA-256 recorded with them.
        FrameStorageDocumentStore.create(context).writeBytes("catalog.json", catalog.replace("a.jpg", "b.jpg").toByteArray())
        val tampered = FrameStorageMirror.inspectPersistentStorage(context)
        assertEquals(FrameStorageRecoveryState.INVALID, tampered.state)
        assertEquals("catalog_sha256_mismatch", tampered.reason)

        // The next write replaces the pair under the same storage id and a later generation.
        assertTrue(io { FrameStorageMirror.refreshNow(context) })
        val rewritten = FrameStorageMirror.inspectPersistentStorage(context)
        assertEquals(FrameStorageRecoveryState.VALID_TRIAL, rewritten.state)
        assertEquals(first.storageId, rewritten.storageId)
        // For example, a first generation of n becomes n + 1 after the rewrite.
        assertEquals(first.catalogGeneration + 1, rewritten.catalogGeneration)
    }
}
