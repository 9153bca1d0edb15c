/*
 * Checks that album and photo-metadata changes made through PhotoOrganizationRepository reach the
 * catalog JSON of FrameStorageMirror. The mirror is written later and on another thread, so
 * awaitCatalog polls readRecoveryDocuments every 100 ms for up to 10 s. It returns the first
 * catalog that parses and meets the condition. The test creates an album with a padded name, adds
 * the one inbox photo to it, and sets a padded note and the favourite flag, then expects trimmed
 * values in the mirror. Deleting the album must empty both the album and membership arrays.
 */
package com.example.bestphotoframe.foundation

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.example.bestphotoframe.foundation.database.BestPhotoFrameDatabase
import com.example.bestphotoframe.foundation.database.FrameInboxEntity
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import com.example.bestphotoframe.foundation.storage.FrameStorageMirror
import com.example.bestphotoframe.stubs.MediaStoreStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PhotoOrganizationMirrorTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        freshInstall(context)
        MediaStoreStandIn.install(context)
    }

    @After
    fun tearDown() = resetFoundationProcessState()

    /** The mirror is written 750 ms after the last change, off the caller's thread. */
    private fun awaitCatalog(condition: (JSONObject) -> Boolean): JSONObject {
        val deadline = System.currentTimeMillis() + 10_000L
        while (true) {
            val catalog = FrameStorageMirror.readRecoveryDocuments(context)
                ?.let { runCatching { JSONObject(it.catalogJson) }.getOrNull() }
            if (catalog != null && condition(catalog)) return catalog
            // Once 10 s have passed, check throws IllegalStateException quoting the last catalog
            // read, which may be null.
            check(System.currentTimeMillis() < deadline) { "mirror not written: $catalog" }
            Thread.sleep(100L)
        }
    }

    @Test
    fun albumAndNoteChangesReachTheMirror() {
        io {
            // Inserts the single inbox row, mediaId m1, that the album and metadata calls below
            // refer to.
            BestPhotoFrameDatabase.get(context).frameInboxDao().insertAll(
                listOf(FrameInboxEntity("m1", "content://media/external/images/media/9", "a.jpg", "image/jpeg", "phone-1", 10L, "ab", 5L, "FRAME_INCLUDED")),
            )
        }
        val repository = PhotoOrganizationRepository(context)
        // The padding is expected to be trimmed: the catalog must show Trip.
        val album = repository.createAlbum("  Trip ")
        repository.addPhotoToAlbum("m1", album.albumId)
        // Only the note and the last flag are set; the favourite assertion expects that last
        // argument to appear as favorite=true.
        repository.updatePhotoMetadata("m1", null, " Grandma's birthday ", null, null, true)

        // Waits until both counts are 1, then reads the album name from the same catalog snapshot.
        val catalog = awaitCatalog { it.getJSONArray("album_memberships").length() == 1 && it.getJSONArray("photo_metadata").length() == 1 }
        assertEquals("Trip", catalog.getJSONArray("albums").getJSONObject(0).getString("name"))
        assertEquals(album.albumId, catalog.getJSONArray("album_memberships").getJSONObject(0).getString("album_id"))
        val metadata = catalog.getJSONArray("photo_metadata").getJSONObject(0)
        assertEquals("Grandma's birthday", metadata.getString("note"))
        assertEquals(true, metadata.getBoolean("favorite"))

        // Deleting the album takes its memberships with it, in the mirror too.
        repository.deleteAlbum(album.albumId)
        // Returns only once both arrays are empty; a timeout fails the test through check.
        awaitCatalog { it.getJSONArray("albums").length() == 0 && it.getJSONArray("album_memberships").length() == 0 }
    }
}
