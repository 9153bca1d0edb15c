/*
 * Hosts the phone dashboard in Compose: a bottom navigation bar, a release button that swaps in
 * PhoneSpaceScreen, and F22SpaceReviewScreen below it. Two remembered flags drive the layout.
 * hidePrimaryNavigation follows the review screen's immersive callback. showSpaceScreen toggles
 * between the space screen and the column. resumeGeneration is bumped in onResume and handed to
 * PhoneSpaceScreen as its refresh signal.
 */
package com.example.bestphotoframe.ui.phone

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.flow.MutableStateFlow

class PhoneDashboardActivity : ComponentActivity() {
    /**
     * A StateFlow emits only when its value changes, so incrementing gives every resume a distinct
     * value. It starts at 0, becomes 1 on the first resume after creation and 2 after leaving and
     * returning.
     */
    private val resumeGeneration = MutableStateFlow(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                // When the review screen reports immersive mode as true, both the bottom bar and
                // the release button are removed from the layout.
                var hidePrimaryNavigation by remember { mutableStateOf(false) }
                // Storage, quick release, cleanup review and organizer; reloaded on each resume.
                var showSpaceScreen by remember { mutableStateOf(false) }
                Scaffold(
                    bottomBar = {
                        if (!hidePrimaryNavigation) {
                            // The selection is fixed at HOME here, and any tap is forwarded to
                            // openPhonePrimaryTab.
                            PhoneBottomNavigation(
                                selected = PhonePrimaryTab.HOME,
                                onSelected = { openPhonePrimaryTab(it) },
                            )
                        }
                    }
                ) { innerPadding ->
                    Surface(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding),
                    ) {
                        // While true, the space screen replaces the whole column, and its onClose
                        // sets the flag back. remember keeps the flag across recompositions, not
                        // across activity recreation.
                        if (showSpaceScreen) {
                            PhoneSpaceScreen(refreshSignal = resumeGeneration, onClose = { showSpaceScreen = false })
                        } else Column {
                            if (!hidePrimaryNavigation) {
                                TextButton(
                                    onClick = { showSpaceScreen = true },
                                    modifier = Modifier.align(Alignment.End),
                                    content = ComposableSingletonsPhoneDashboardActivityKt.dashboardReleaseText,
                                )
                            }
                        F22SpaceReviewScreen(
                            onPhotoNext = { openPhonePrimaryTab(PhonePrimaryTab.PHOTOS) },
                            onImmersiveChanged = { hidePrimaryNavigation = it },
                        )
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on the first resume after onCreate as well as on later ones.
        resumeGeneration.value += 1
    }
}
