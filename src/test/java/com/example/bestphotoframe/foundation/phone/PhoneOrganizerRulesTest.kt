package com.example.bestphotoframe.foundation.phone

import android.content.Context
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The organizer's batch rules and the stored session it resumes. */
@RunWith(RobolectricTestRunner::class)
class PhoneOrganizerRulesTest {
    private var nextId = 1L

    // count photos added on the day `daysAgo` days before a fixed noon.
    private fun day(daysAgo: Int, count: Int): List<RecentPhoto> = (0 until count).map {
        val id = nextId++
        RecentPhoto(id, Uri.parse("content://media/external/images/media/$id"), "p$id.jpg", "image/jpeg", 1_000L,
            1_700_049_600L - daysAgo * 86_400L + it, 0L, "key$id")
    }

    @Test
    fun batchesTakeWholeDaysNewestFirstAndSplitOnlyASmallBatch() {
        // Whole days join while the batch stays within 260.
        val twoDays = day(1, 100) + day(0, 150)
        assertEquals(twoDays.sortedByDescending { it.dateAddedEpochSeconds }, PhoneOrganizerPolicy.buildBatch(twoDays))
        // A first day over 260 is cut to 200.
        assertEquals(200, PhoneOrganizerPolicy.buildBatch(day(0, 300)).size)
        // A day that would pass 260 is split only while the batch is under two-thirds of 200.
        assertEquals(200, PhoneOrganizerPolicy.buildBatch(day(0, 120) + day(1, 200)).size)
        assertEquals(150, PhoneOrganizerPolicy.buildBatch(day(0, 150) + day(1, 200)).size)
    }

    @Test
    fun storedSessionsMigrateKeepPicksAndFollowDeletedPhotos() {
        val context: Context = RuntimeEnvironment.getApplication()
        // A version-1 session whose picks meant "keep": the rest of its batch is what gets deleted.
        context.getSharedPreferences("bpf_phone_organizer_v1", Context.MODE_PRIVATE).edit()
            .putString("active_batch_source_keys", "a\nb\nc")
            .putString("active_pick_mode", PhoneOrganizerPickMode.KEEP_SELECTED.name)
            .putString("active_picked_source_keys", "a\nx")
            .commit()
        val store = PhoneOrganizerStore(context)
        val session = store.loadSession()!!
        assertEquals(setOf("b", "c"), session.pickedSourceKeys)
        assertEquals(setOf("a"), PhoneOrganizerPolicy.keepKeys(session))
        assertEquals(session, PhoneOrganizerStore(context).loadSession())

        // Photos gone from the phone leave the organized box and the batch; an emptied batch ends.
        store.markOrganized(listOf("a", "d"))
        assertEquals(setOf("a"), store.compact(setOf("a", "c")))
        assertEquals(listOf("a", "c") to setOf("c"), store.loadSession()!!.let { it.batchSourceKeys to it.pickedSourceKeys })
        store.compact(setOf("d"))
        assertNull(store.loadSession())
    }
}
