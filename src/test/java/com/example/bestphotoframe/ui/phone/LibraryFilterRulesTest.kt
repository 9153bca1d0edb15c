/*
 * Checks filterLibraryPhotos, which narrows phone media by frame history, slimmed keys and media
 * type, then orders the rest by date or size. Four fixed items go through one helper that marks
 * "sent" as on a frame and "slim" as slimmed, so each assertion reads as an ordered key list.
 */
package com.example.bestphotoframe.ui.phone

import android.net.Uri
import com.example.bestphotoframe.foundation.phone.PhoneMediaKind
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryFilterRulesTest {
    /**
     * The id and the content URI both come from added, modified defaults to added, and the video
     * flag picks both the MIME type and the media kind.
     */
    private fun item(key: String, added: Long, size: Long, video: Boolean = false, modified: Long = added) = RecentPhoto(
        id = added, uri = Uri.parse("content://media/external/images/media/$added"), displayName = key,
        mimeType = if (video) "video/mp4" else "image/jpeg", sizeBytes = size, dateAddedEpochSeconds = added,
        dateModifiedEpochSeconds = modified, sourceKey = key, mediaKind = if (video) PhoneMediaKind.VIDEO else PhoneMediaKind.PHOTO,
    )

    private val sent = item("sent", added = 30, size = 500)
    private val slim = item("slim", added = 20, size = 100)
    /**
     * Shares added = 20 with slim, so its modified time of 25 against slim's 20 is what orders the
     * pair in both date sorts.
     */
    private val plain = item("plain", added = 20, size = 900, modified = 25)
    private val clip = item("clip", added = 10, size = 5_000, video = true)
    private val all = listOf(clip, slim, sent, plain)

    private fun keys(filter: LibraryFilter, type: LibraryMediaType = LibraryMediaType.ALL, sort: LibrarySort = LibrarySort.NEWEST) =
        filterLibraryPhotos(all, filter, type, sort, frameKeys = setOf("sent"), slimmedKeys = setOf("slim")).map { it.sourceKey }

    @Test
    fun filtersSplitByFrameHistoryAndSlimmedKeysThenByMediaType() {
        // NEWEST gives sent (30), then plain before slim because the tie at 20 goes to the later
        // modified time 25, then clip (10).
        assertEquals(listOf("sent", "plain", "slim", "clip"), keys(LibraryFilter.ALL))
        assertEquals(listOf("plain", "slim", "clip"), keys(LibraryFilter.PHONE_ONLY))
        assertEquals(listOf("sent"), keys(LibraryFilter.FRAME_HAS))
        assertEquals(listOf("slim"), keys(LibraryFilter.SLIMMED))
        assertEquals(listOf("sent", "plain", "clip"), keys(LibraryFilter.UNSLIMMED))
        assertEquals(listOf("plain", "slim"), keys(LibraryFilter.PHONE_ONLY, LibraryMediaType.PHOTOS))
        assertEquals(listOf("clip"), keys(LibraryFilter.ALL, LibraryMediaType.VIDEOS))
        assertEquals(emptyList<String>(), keys(LibraryFilter.SLIMMED, LibraryMediaType.VIDEOS))
    }

    @Test
    fun sortsByDateWithModifiedTimeBreakingTiesOrBySize() {
        // OLDEST mirrors it: clip (10), slim before plain since modified 20 comes before 25, then
        // sent (30).
        assertEquals(listOf("clip", "slim", "plain", "sent"), keys(LibraryFilter.ALL, sort = LibrarySort.OLDEST))
        // Size alone decides here: 5000, 900, 500, then 100 bytes.
        assertEquals(listOf("clip", "plain", "sent", "slim"), keys(LibraryFilter.ALL, sort = LibrarySort.LARGEST))
        assertEquals(listOf("slim", "sent", "plain", "clip"), keys(LibraryFilter.ALL, sort = LibrarySort.SMALLEST))
    }
}
