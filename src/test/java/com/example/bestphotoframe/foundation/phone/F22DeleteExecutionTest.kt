/*
 * Drives a deletion job through its life: photos are marked DELETE in F22SpaceAnalyzer, the plan
 * is confirmed, F22DeleteExecution is started from it, and each prepareNext hands out a system
 * request whose outcome is reported back through finishSystemDialog or, after the app was closed,
 * reconcileAfterReopen. The tests act as the system by deleting rows through the ContentResolver
 * themselves, so the job's counts must come from what is actually gone. F22OrganizeFinish and
 * F22OrganizeRestart then show how a completed or abandoned job is cleared.
 */
package com.example.bestphotoframe.foundation.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class F22DeleteExecutionTest {
    private val media = PhoneMedia()
    /**
     * Created on first use and shared by chooseDelete and the test body, so decisions it records
     * are seen by its later scans.
     */
    private val analyzer by lazy { F22SpaceAnalyzer(media.app) }

    /**
     * Adds each name as a 400,000-byte photo and records DELETE for the scanned plan with that
     * uri; single fails unless the scan returns exactly one such plan. The uris come back in the
     * order given, so destructuring pairs each name with its uri.
     */
    private fun chooseDelete(vararg names: String) = names.map { name ->
        media.add(name, ByteArray(400_000)).also { uri ->
            analyzer.setDecision(analyzer.scan().single { it.photo.uri == uri }, F22Choice.DELETE)
        }
    }

    @Test
    fun confirmedDeletionsRunOnlyAfterTheSystemRequestIsGranted() {
        val (one, two) = chooseDelete("IMG_1.jpg", "IMG_2.jpg")
        media.add("IMG_keep.jpg", ByteArray(100_000))
        val execution = F22DeleteExecution(media.app)
        // Beginning before any confirmation is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { execution.beginFromConfirmedPlan() }
        analyzer.confirm(analyzer.scan())

        // The 100,000-byte photo has no DELETE choice, so only the two chosen photos form the job.
        assertEquals(2, execution.beginFromConfirmedPlan().originalTotal)
        // A second begin while a job already exists is rejected as well.
        assertThrows(IllegalArgumentException::class.java) { execution.beginFromConfirmedPlan() }
        var (state, request) = execution.prepareNext()
        assertNotNull(request)
        assertEquals(F22DeleteExecution.Phase.WAITING_SYSTEM, state.phase)

        // The user declines: nothing is deleted and the job pauses with its rows.
        state = execution.finishSystemDialog(approved = false)
        assertEquals(F22DeleteExecution.Phase.PAUSED, state.phase)
        assertEquals(2, state.remainingCount)
        assertTrue(media.exists(one) && media.exists(two))

        // The user grants the next request; the system deletes both.
        assertNotNull(execution.prepareNext().second)
        // Deleting the rows here acts as the granted system delete; finishSystemDialog then finds
        // both photos gone.
        listOf(one, two).forEach { media.app.contentResolver.delete(it, null, null) }
        state = execution.finishSystemDialog(approved = true)
        assertEquals(F22DeleteExecution.Phase.COMPLETE, state.phase)
        assertEquals(2, state.deleted)
        // Two photos of 400,000 bytes each: 2 × 400,000 = 800,000 released bytes.
        assertEquals(800_000L, state.releasedBytes)

        val outcome = F22OrganizeFinish(media.app).finishAfterCompletion()
        assertEquals(2, outcome.deleted)
        assertEquals(outcome, F22OrganizeFinish(media.app).lastResult())
        // Finishing removes the stored job, while the outcome stays readable through lastResult
        // until acknowledged.
        assertNull(execution.load())
        F22OrganizeFinish(media.app).acknowledgeLast()
        assertNull(F22OrganizeFinish(media.app).lastResult())
    }

    @Test
    fun changedPhotosAreSkippedAndAnInterruptedRequestCreditsOnlyVerifiedDeletions() {
        val (changed, gone, kept) = chooseDelete("IMG_1.jpg", "IMG_2.jpg", "IMG_3.jpg")
        analyzer.confirm(analyzer.scan())
        val execution = F22DeleteExecution(media.app)
        execution.beginFromConfirmedPlan()
        // Edited after the confirmation: it must not be offered for deletion.
        media.app.contentResolver.openOutputStream(changed, "wt")!!.use { it.write(ByteArray(10)) }

        // The edited photo no longer matches what was confirmed, so it is counted in skipped and
        // only the other two source keys await the request.
        val (state, request) = execution.prepareNext()
        assertNotNull(request)
        assertEquals(1, state.skipped)
        assertEquals(setOf(gone, kept).map { media.scanned(it).sourceKey }.toSet(), state.awaiting)

        // The app was closed while the dialog was open; only the gone photo was deleted.
        media.app.contentResolver.delete(gone, null, null)
        // Only verified deletions are credited: gone counts as deleted, kept remains, and the job
        // pauses instead of completing.
        val reopened = execution.reconcileAfterReopen()!!
        assertEquals(F22DeleteExecution.Phase.PAUSED, reopened.phase)
        assertEquals(1, reopened.deleted)
        assertEquals(1, reopened.remainingCount)
        assertTrue(media.exists(kept) && media.exists(changed))

        // Starting over discards the job and the old choices.
        val report = F22OrganizeRestart(media.app).restartFromCurrentJobs()
        // All three DELETE choices are discarded, the skipped photo's included.
        assertEquals(3, report.discardedChoices)
        assertNull(execution.load())
        assertFalse(analyzer.scan().any { it.choice == F22Choice.DELETE })
    }
}
