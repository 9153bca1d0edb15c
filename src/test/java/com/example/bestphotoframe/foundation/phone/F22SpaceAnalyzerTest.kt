/*
 * Checks how F22SpaceAnalyzer.scan gives each photo a choice from its size, type, name, transfer
 * history and protection, and how F22SavingsEstimator prices the resulting plan. The second test
 * walks through user edits: single and group decisions, which void an earlier confirm, stored
 * choices read back through scan, and restoreSystemSuggestions undoing them. Records written
 * through TransferHistoryRepository, PhoneOrganizerStore and F22SpaceReviewPlan all feed the same
 * scan, so each test writes them before scanning.
 */
package com.example.bestphotoframe.foundation.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class F22SpaceAnalyzerTest {
    private val media = PhoneMedia()
    /**
     * 3 × 1024 × 1024 = 3,145,728 bytes, shared by every large item so savings can be checked
     * against one size.
     */
    private val mib3 = ByteArray(3 * 1024 * 1024)

    @Test
    fun photosArePlannedKeepDeleteCompressOrReviewByTheRules() {
        val big = media.add("IMG_big.jpg", mib3)
        val small = media.add("IMG_small.jpg", ByteArray(200_000))
        val shot = media.add("Screenshot_2024.png", ByteArray(300_000), "image/png")
        val done = media.add("BPF22_IMG_old.jpg", mib3)
        val sent = media.add("IMG_sent.jpg", mib3)
        val video = media.add("clip.mp4", mib3, "video/mp4", video = true)
        val kept = media.add("IMG_kept.jpg", mib3)
        // These two names are expected to stay out of the scan: nine items are added but only
        // seven plans come back.
        media.add(".bpf_f22_stage_0123456789abcdef0123.jpg", mib3)
        media.add(".bpf_slim_stage_7_1.jpg", mib3)
        // The transfer record is keyed by the sourceKey the app itself computes for the scanned
        // photo, so the analyzer can match it.
        TransferHistoryRepository(media.app).markTransferred("frame-1", media.scanned(sent).sourceKey, "IMG_sent.jpg", mib3.size.toLong())
        // Marking kept as organized is what makes it protected.
        PhoneOrganizerStore(media.app).markOrganized(listOf(media.scanned(kept).sourceKey))
        // A saved choice never overrides protection.
        F22SpaceReviewPlan(media.app).record(media.scanned(kept).sourceKey, F22Choice.DELETE)

        // Keyed by uri so each photo's plan is looked up directly.
        val plans = F22SpaceAnalyzer(media.app).scan().associateBy { it.photo.uri }

        assertEquals(7, plans.size)
        assertEquals(F22Choice.COMPRESS, plans.getValue(big).choice)
        assertEquals(F22Choice.KEEP, plans.getValue(small).choice)
        assertEquals(F22Choice.REVIEW, plans.getValue(shot).choice)
        assertEquals(F22Choice.KEEP, plans.getValue(done).choice)
        // A transfer record wins over size: the photo is already on a frame.
        assertEquals(F22Choice.DELETE, plans.getValue(sent).choice)
        assertTrue(plans.getValue(sent).previousTransfer)
        assertEquals(F22Choice.KEEP, plans.getValue(video).choice)
        assertEquals(F22Choice.KEEP, plans.getValue(kept).choice)
        assertTrue(plans.getValue(kept).protected)

        val savings = F22SavingsEstimator.estimate(plans.values.toList())
        // Only sent is DELETE, so deleteBytes equals one photo's 3,145,728 bytes.
        assertEquals(mib3.size.toLong(), savings.deleteBytes)
        // 3 MiB lies in the 2..4 MiB band: 24 %.
        assertEquals(754_974L, savings.compressBytes)
        assertEquals(0, savings.unestimatedCompressionCount)
    }

    @Test
    fun decisionsSkipProtectedPhotosAndVoidTheConfirmation() {
        val a = media.add("IMG_a.jpg", mib3)
        val b = media.add("IMG_b.jpg", ByteArray(100_000))
        val kept = media.add("IMG_kept.jpg", ByteArray(100_000))
        val video = media.add("clip.mp4", mib3, "video/mp4", video = true)
        PhoneOrganizerStore(media.app).markOrganized(listOf(media.scanned(kept).sourceKey))
        val analyzer = F22SpaceAnalyzer(media.app)
        var plans = analyzer.scan()
        // isConfirmed holds for the very plans just confirmed; an empty list can't be confirmed.
        analyzer.confirm(plans)
        assertTrue(analyzer.isConfirmed(plans))
        assertThrows(IllegalArgumentException::class.java) { analyzer.confirm(emptyList()) }

        val protected = plans.single { it.photo.uri == kept }
        // Rejected decisions, on a protected photo or with CHECK_PAD, leave the confirmation
        // intact.
        assertThrows(IllegalArgumentException::class.java) { analyzer.setDecision(protected, F22Choice.DELETE) }
        assertThrows(IllegalArgumentException::class.java) { analyzer.setDecision(plans.first(), F22Choice.CHECK_PAD) }
        assertTrue(analyzer.isConfirmed(plans))

        // a is COMPRESS already and kept is protected: only b and the video change.
        assertEquals(2, analyzer.setGroupDecision(plans + plans, F22Choice.COMPRESS))
        // Any accepted change voids the earlier confirmation.
        assertFalse(analyzer.isConfirmed(analyzer.scan()))
        plans = analyzer.scan()
        assertEquals(F22Choice.COMPRESS, plans.single { it.photo.uri == b }.choice)
        assertEquals("用户已选择", plans.single { it.photo.uri == b }.reason)
        // A chosen COMPRESS that can't be estimated (a video, a JPEG under 1 MiB) is counted as such.
        assertEquals(2, F22SavingsEstimator.estimate(plans).unestimatedCompressionCount)
        // photoSaving gives 0 for a COMPRESS video instead of an estimate.
        assertEquals(0L, F22SavingsEstimator.photoSaving(plans.single { it.photo.uri == video }))

        // A stored CHECK_PAD reads as REVIEW; restoring brings back the system suggestions.
        F22SpaceReviewPlan(media.app).record(media.scanned(a).sourceKey, F22Choice.CHECK_PAD)
        assertEquals(F22Choice.REVIEW, analyzer.scan().single { it.photo.uri == a }.choice)
        // Three plans differ from the rules: a holds a stored CHECK_PAD, b and the video were set
        // to COMPRESS; kept is protected and untouched.
        assertEquals(3, analyzer.restoreSystemSuggestions(analyzer.scan()))
        plans = analyzer.scan()
        // Back to the rule results: a is large enough to compress, while b and the video are kept.
        assertEquals(listOf(F22Choice.COMPRESS, F22Choice.KEEP, F22Choice.KEEP), listOf(a, b, video).map { uri -> plans.single { it.photo.uri == uri }.choice })
    }
}
