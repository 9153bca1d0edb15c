/*
 * Tests the frame catalog protocol between a phone and a paired frame, both run on this machine
 * through LanSides. The first case sends one photo, then uses PhoneFrameCatalogClient to list it,
 * create an album, assign the photo to the album and set a note, and reads all of it back. The
 * second case writes signed CAPABILITIES requests straight to the catalog port. A fresh request is
 * answered, while a repeated one, one with a changed signature and one three minutes old are each
 * refused. pairedFrame has to run first, because pairing stores the secret the requests are signed
 * with.
 */
package com.example.bestphotoframe.foundation

import com.example.bestphotoframe.foundation.catalog.FrameCatalogWire
import com.example.bestphotoframe.foundation.catalog.PhoneFrameCatalogClient
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.pairing.TrustedDeviceStore
import com.example.bestphotoframe.foundation.transfer.MediaTransferManager
import com.example.bestphotoframe.foundation.transfer.TransferWire
import java.net.Socket
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameCatalogTest {
    /**
     * Holds both devices for one test and is closed after each.
     */
    private val sides = LanSides()

    @After
    fun tearDown() = sides.close()

    @Test
    fun phoneListsPhotosCreatesAnAlbumAndSetsANote() = runBlocking {
        val frame = pairedFrame()
        val sent = sides.phonePhoto("IMG_1.jpg", Random.nextBytes(40_000))
        // The call waits for the transfer to finish, so the frame lists exactly one photo
        // afterwards.
        MediaTransferManager(sides.phone).sendPhotoAwait(frame, sent).getOrThrow()
        val client = PhoneFrameCatalogClient(sides.phone)

        val mediaId = client.listPhotos(frame).getOrThrow().items.single().mediaId
        // Called with no album id, upsertAlbum returns a new album, whose id is used for the
        // assignment below.
        val album = client.upsertAlbum(frame, null, "海边", "夏天").getOrThrow()
        client.setPhotoAlbums(frame, mediaId, listOf(album.albumId)).getOrThrow()
        client.updatePhotoNote(frame, mediaId, "第一次看海").getOrThrow()

        val photo = client.listPhotos(frame).getOrThrow().items.single()
        assertEquals("第一次看海", photo.note)
        assertEquals(listOf(album.albumId), photo.albumIds)
        val listed = client.listAlbums(frame).getOrThrow().single()
        assertEquals("海边" to "夏天", listed.name to listed.description)
        assertEquals(1, listed.photoCount)
    }

    @Test
    fun tamperedStaleAndReplayedRequestsAreRefused() {
        val frame = pairedFrame()
        // The secret the phone stored when pairing with this frame; only requests signed with it
        // are accepted.
        val secret = TrustedDeviceStore(sides.phone).loadTrustSecret(sides.frameDeviceId)!!
        fun request(at: Long = System.currentTimeMillis()) = FrameCatalogWire.encodeRequest(
            "CAPABILITIES", UUID.randomUUID().toString(), sides.phoneDeviceId, at, JSONObject(), secret
        )
        // One request per connection: the line is written, one reply line is read, and the socket
        // is closed.
        fun send(line: String) = Socket("127.0.0.1", frame.catalogPort!!).use { socket ->
            TransferWire.writeLine(socket.getOutputStream(), line)
            TransferWire.readLine(socket.getInputStream())
        }

        val valid = request()
        assertTrue(send(valid).startsWith("RESPONSE|1|CAPABILITIES|"))
        // Resending the same line repeats its request id, so the frame answers with
        // replayed_catalog_request.
        assertTrue(send(valid).endsWith("|replayed_catalog_request"))
        val tampered = request().split('|').toMutableList().apply {
            // Field 7 holds base64 bytes; adding one to the first byte changes the value but keeps
            // it valid base64, so only the signature check can reject it.
            this[7] = TransferWire.b64(TransferWire.unb64(this[7]).also { it[0] = it[0].inc() })
        }
        assertTrue(send(tampered.joinToString("|")).endsWith("|invalid_catalog_signature"))
        // Three minutes old, 180,000 ms, is already outside the age the frame accepts, so the
        // request is refused as stale.
        assertTrue(send(request(at = System.currentTimeMillis() - 3 * 60_000L)).endsWith("|stale_catalog_request"))
    }

    private fun pairedFrame(): DiscoveredFrame {
        sides.startFrame()
        return sides.discoverFrame().also { sides.pair(it) }
    }
}
