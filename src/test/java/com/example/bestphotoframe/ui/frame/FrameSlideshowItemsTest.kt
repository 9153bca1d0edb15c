/*
 * Unit tests for frameSlideshowItems, which filters inbox items by review status, by album
 * membership and by media mode. Each expected list keeps the input order.
 */
package com.example.bestphotoframe.ui.frame

import com.example.bestphotoframe.foundation.organization.FramePlaybackMediaMode
import com.example.bestphotoframe.foundation.transfer.InboxMediaItem
import org.junit.Assert.assertEquals
import org.junit.Test

class FrameSlideshowItemsTest {
    /**
     * Positional InboxMediaItem fields, with the status last and FRAME_INCLUDED by default.
     */
    private fun media(id: String, name: String, mime: String, status: String = "FRAME_INCLUDED") =
        InboxMediaItem(id, "content://media/external/images/media/$id", name, mime, "phone", 1L, "", 1L, status)

    private val photo = media("p", "p.jpg", "image/jpeg")
    /**
     * SAVED_ONLY items are expected never to play, while PENDING_REVIEW items do.
     */
    private val hidden = media("h", "h.jpg", "image/jpeg", status = "SAVED_ONLY")
    private val pending = media("r", "r.jpg", "image/jpeg", status = "PENDING_REVIEW")
    private val video = media("v", "v.mp4", "video/mp4")
    /**
     * The generic MIME type leaves only the ".MOV" name to mark this as a video.
     */
    private val videoByName = media("n", "clip.MOV", "application/octet-stream")
    private val all = listOf(photo, hidden, pending, video, videoByName)

    @Test
    fun withoutAnAlbumEveryShownItemPlaysAndHiddenOnesDoNot() {
        assertEquals(listOf(photo, pending, video, videoByName), frameSlideshowItems(all, null, emptySet(), FramePlaybackMediaMode.MIXED))
    }

    @Test
    fun anAlbumPlaysOnlyItsShownMembersEvenWhenItHoldsNone() {
        // The album holds "v" and the hidden "h", so only the video plays. An empty member set
        // plays nothing, rather than everything.
        assertEquals(listOf(video), frameSlideshowItems(all, "a1", setOf("v", "h"), FramePlaybackMediaMode.MIXED))
        assertEquals(emptyList<InboxMediaItem>(), frameSlideshowItems(all, "a1", emptySet(), FramePlaybackMediaMode.MIXED))
    }

    @Test
    fun mediaModeSplitsPhotosFromVideosIncludingThoseKnownOnlyByName() {
        assertEquals(listOf(photo, pending), frameSlideshowItems(all, null, emptySet(), FramePlaybackMediaMode.PHOTO_ONLY))
        assertEquals(listOf(video, videoByName), frameSlideshowItems(all, null, emptySet(), FramePlaybackMediaMode.VIDEO_ONLY))
    }
}
