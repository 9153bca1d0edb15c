/*
 * Exercises the ad provider that AdController builds from the stored runtime config. A load into a
 * container on a started Activity reports displayed and adds one child view once the main looper
 * has run. A provider destroyed right after load reports nothing and adds no view, even after the
 * looper runs. A placement id of a single space makes load fail with uniad_config_missing.
 */
package com.example.bestphotoframe.foundation

import android.app.Activity
import android.widget.FrameLayout
import com.example.bestphotoframe.foundation.ad.AdController
import com.example.bestphotoframe.foundation.ad.AdProviderCallbacks
import com.example.bestphotoframe.foundation.ad.AdRuntimeConfigStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class UniAdTest {
    @Test
    fun feedAdIsShownAndALateAnswerAfterDestroyIsDropped() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val events = mutableListOf<String>()
        // The three callbacks record displayed, closed and failed with its reason, in call order.
        val callbacks = AdProviderCallbacks({ events += "displayed" }, { events += "closed" }, { events += "failed:$it" })
        val container = FrameLayout(activity)
        val provider = AdController(AdRuntimeConfigStore(activity).snapshot()).createProvider()
        provider.load(activity, container, callbacks)
        // Posted main-thread work runs only when the looper is idled, so the events are checked
        // after this.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("displayed"), events)
        assertEquals(1, container.childCount)

        provider.destroy()

        // Destroyed before the SDK answers: the late ad is dropped without any callback.
        events.clear()
        val late = FrameLayout(activity)
        AdController(AdRuntimeConfigStore(activity).snapshot()).createProvider().apply {
            load(activity, late, callbacks)
            destroy()
        }
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), events)
        assertEquals(0, late.childCount)
        // copy() keeps the stored config and changes only the placement id, which is blank after
        // trimming.
        val blank = AdController(AdRuntimeConfigStore(activity).snapshot().copy(placementId = " ")).createProvider()
        blank.load(activity, late, callbacks)
        // The failure arrives during load itself, with no looper idle in between.
        assertEquals(listOf("failed:uniad_config_missing"), events)
    }
}
