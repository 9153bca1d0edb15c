/*
 * Starts the frame runtime through LanSides and checks that the phone's NSD discovery reports the
 * ports of the pairing server, the media receiver and the catalog. It then checks that a content
 * reset closes the receiver and catalog listeners while pairing keeps serving, until the runtime
 * is resumed. catalogAnswers probes a catalog port by sending a line that is no catalog request
 * and expecting the fixed error reply.
 */
package com.example.bestphotoframe.foundation

import com.example.bestphotoframe.foundation.transfer.TransferWire
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameRuntimeServiceTest {
    private val sides = LanSides()

    @After
    fun tearDown() = sides.close()

    @Test
    fun serviceRunsTheServersAndThePhoneDiscoversTheirPorts() {
        val frame = sides.startFrame()

        val found = sides.discoverFrame()

        assertEquals(sides.frameDeviceId, found.deviceId)
        assertEquals("127.0.0.1", found.hostAddress)
        assertEquals(frame.pairingManager.state.value.listeningPort, found.port)
        assertEquals(frame.transferManager.state.value.listeningPort, found.mediaPort)
        // The catalog port is the fixed 42179, not read from a listener's state, and the protocol
        // version is 1.
        assertEquals(42179, found.catalogPort)
        assertEquals(1, found.protocolVersion)
        assertTrue(catalogAnswers(found.catalogPort!!))
    }

    @Test
    fun contentResetPausesReceiverAndCatalogUntilResumed() {
        val frame = sides.startFrame()

        frame.pauseForContentReset()
        // Calling ensureRunning() during the pause must not reopen the receiver; only
        // resumeAfterContentReset does.
        frame.ensureRunning()
        assertFalse(frame.transferManager.isFrameReceiverHealthy())
        // A closed listener lingers until its blocked accept() returns: wait until both ports refuse.
        await("receiver and catalog closed") {
            // A refused connection makes the Socket constructor throw, so the check passes only
            // once neither port accepts.
            listOf(42178, 42179).none { port -> runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        }
        // A content reset leaves pairing running.
        assertTrue(frame.pairingManager.isFrameServerHealthy())

        frame.resumeAfterContentReset()
        // The receiver's state message is the assertion text, so a failure shows why the receiver
        // is unhealthy.
        assertTrue(frame.transferManager.state.value.message.toString(), frame.transferManager.isFrameReceiverHealthy())
        assertTrue(catalogAnswers(42179))
    }

    /** A line that is no catalog request gets the catalog's error reply. */
    private fun catalogAnswers(port: Int): Boolean = Socket("127.0.0.1", port).use { socket ->
        TransferWire.writeLine(socket.getOutputStream(), "hello")
        // The reply is compared as an exact string, so any change to the error's format or fields
        // fails this probe.
        TransferWire.readLine(socket.getInputStream()) == "ERROR|1|unknown|invalid_catalog_request"
    }
}
