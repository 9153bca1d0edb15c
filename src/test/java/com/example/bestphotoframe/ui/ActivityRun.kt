package com.example.bestphotoframe.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs activities under Robolectric as Android does: each started intent is built and shown, an
 * activity that finished is destroyed (so only live screens are on the compose tree), and
 * FLAG_ACTIVITY_CLEAR_TASK closes every open one first.
 */
class ActivityRun(private val compose: ComposeTestRule) {
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val live = mutableListOf<ActivityController<out Activity>>()

    fun start(intent: Intent): Activity {
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) closeAll()
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val controller = Robolectric.buildActivity(cls, intent).setup()
        live += controller
        settle()
        return controller.get()
    }

    /** Closes every open activity, as when the user leaves the app and it is closed. */
    fun closeAll() {
        live.forEach { it.get().finish() }
        settle()
    }

    /** Lets the main thread run, then destroys the activities that finished. */
    fun settle() {
        compose.waitForIdle()
        live.filter { it.get().isFinishing }.forEach {
            live -= it
            it.pause().stop().destroy()
        }
    }

    /** The next intent the app started; waits while the main thread and background work run. */
    fun nextStarted(timeoutMillis: Long = 15_000): Intent {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            compose.waitForIdle()
            shadowOf(app).nextStartedActivity?.let { return it }
            check(System.currentTimeMillis() < end) { "no activity was started" }
            Thread.sleep(20)
        }
    }

    /** Starts the activity the app asked for last. */
    fun follow(): Activity = start(nextStarted())

    fun waitForText(text: String, timeoutMillis: Long = 15_000) =
        compose.waitUntil(timeoutMillis) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) {
        // A lazy list composes only what it shows: the one that holds the text scrolls to it.
        if (compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollToIndexAction())
            lists.fetchSemanticsNodes().indices.forEach { runCatching { lists[it].performScrollToNode(hasText(text)) } }
        }
        waitForText(text)
        // The newest screen's node is the last: activities below it stay composed.
        val node = compose.onAllNodesWithText(text).onLast()
        runCatching { node.performScrollTo() }
        node.performClick()
        settle()
    }
}
