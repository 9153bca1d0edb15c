/*
 * Implements the () -> Unit function type, so an instance can be passed straight to any callback
 * slot; the constructor captures everything the single call needs.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.phone.BatchPhotoTransferManager
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Closes the frame chooser, starts sending up to 100 of the photos to the chosen frame and reports it. */
internal class ChoosePhotosAction(
    private val photos: List<RecentPhoto>,
    private val batchManager: BatchPhotoTransferManager,
    private val frame: DiscoveredFrame,
    private val scope: CoroutineScope,
    private val frameChooserPhotos: MutableState<List<RecentPhoto>?>,
    private val snackbar: SnackbarHostState,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Setting null is what closes the chooser, and it happens before the transfer starts.
        frameChooserPhotos.value = null
        // take keeps list order: with 250 photos only the first 100 are sent, and with 30 all 30
        // are.
        val selected = photos.take(100)
        batchManager.start(frame, selected)
        // showing the snackbar suspends, so it is launched in scope instead of blocking invoke.
        scope.launch { showTransferStartedSnackbar(snackbar, context, selected) }
    }
}
