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

internal class PhotoLibraryFrameItemContent(
    private val items: List<Any?>,
    private val photos: List<RecentPhoto>,
    private val batchManager: BatchPhotoTransferManager,
    private val coroutineScope: CoroutineScope,
    private val context: Context,
    private val frameChooserPhotosDelegate: MutableState<List<RecentPhoto>>,
    private val snackbar: SnackbarHostState,
) : @Composable (LazyItemScope.(Int) -> Unit) by {
    /**
     * Assumes the item at this index is a DiscoveredFrame; any other item throws
     * ClassCastException.
     */
    val frame = items[it] as DiscoveredFrame
    /**
     * frameChooserPhotosDelegate and snackbar are not remember keys, so a change to only those
     * keeps the old FrameAction.
     */
    val magicAction = remember(photos, batchManager, frame, coroutineScope, context) {
        FrameAction(photos, batchManager, frame,
            coroutineScope, frameChooserPhotosDelegate, snackbar, context)
    }
    /**
     * The remembered FrameAction itself is the click handler.
     */
    TextButton(
        onClick = magicAction,
        modifier = Modifier.fillMaxWidth(),
    ) {
        FrameButtonLabel(frame)
    }
}
