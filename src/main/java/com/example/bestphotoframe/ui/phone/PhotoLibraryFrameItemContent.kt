/*
 * Renders one lazy-list row for a discovered frame as a full-width text button. Its label comes
 * from FrameServiceNameLabel, and a click runs a ChoosePhotosAction. The action is built inside
 * remember from the photos, transfer manager, frame, scope and context. Recomposition therefore
 * reuses the same instance until one of those changes.
 */
package com.example.bestphotoframe.ui.phone

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.example.bestphotoframe.foundation.lan.DiscoveredFrame
import com.example.bestphotoframe.foundation.phone.BatchPhotoTransferManager
import com.example.bestphotoframe.foundation.phone.RecentPhoto
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyItemScope.PhotoLibraryFrameItemContent(
    items: List<Any?>,
    index: Int,
    photos: List<RecentPhoto>,
    batchManager: BatchPhotoTransferManager,
    coroutineScope: CoroutineScope,
    context: Context,
    frameChooserPhotosDelegate: MutableState<List<RecentPhoto>?>,
    snackbar: SnackbarHostState,
) {
    // The cast throws ClassCastException if items[index] is not a DiscoveredFrame, so only frame
    // entries may be routed here.
    val frame = items[index] as DiscoveredFrame
    /**
     * frameChooserPhotosDelegate and snackbar are not remember keys, so a change to only those
     * keeps the old ChoosePhotosAction.
     */
    val magicAction = remember(photos, batchManager, frame, coroutineScope, context) {
        ChoosePhotosAction(photos, batchManager, frame,
            coroutineScope, frameChooserPhotosDelegate, snackbar, context)
    }
    /**
     * The remembered ChoosePhotosAction itself is the click handler.
     */
    TextButton(
        onClick = magicAction,
        modifier = Modifier.fillMaxWidth(),
    ) {
        FrameServiceNameLabel(frame)
    }
}
