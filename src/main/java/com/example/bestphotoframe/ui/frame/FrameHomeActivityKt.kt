package com.example.bestphotoframe.ui.frame

import android.app.Activity
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import com.example.bestphotoframe.foundation.organization.FrameAlbum
import com.example.bestphotoframe.foundation.organization.PhotoOrganizationRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun FrameAlbumDetailPage(
    state: FrameAlbumManagementState,
    repository: PhotoOrganizationRepository,
    album: FrameAlbum,
    onBack: () -> Unit,
    modifier: Modifier,
    activePlaybackAlbumId: String?,
    onPlaybackAlbumChanged: (String?) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on albumId so dialog, in-flight and failure state reset when another album is shown.
    var showEditAlbumDialog by remember(album.albumId) { mutableStateOf(false) }
    var showDeleteAlbumConfirm by remember(album.albumId) { mutableStateOf(false) }
    var albumMutationInFlight by remember(album.albumId) { mutableStateOf(false) }
    var albumMutationFailed by remember(album.albumId) { mutableStateOf(false) }

    FrameAlbumDetailPageLayout(
        album = album,
        activePlaybackAlbumId = activePlaybackAlbumId,
        viewerHost = {
            FrameAlbumPhotoViewer(
                album = album,
                repository = repository,
                context = context,
                onChanged = { state.requestRefresh() },
            )
        },
        onEditAlbum = {
            albumMutationFailed = false
            showEditAlbumDialog = true
        },
        onDeleteAlbum = {
            albumMutationFailed = false
            showDeleteAlbumConfirm = true
        },
        onBack = {
            state.selectAll()
            onBack()
        },
    )

    if (showEditAlbumDialog) {
        FrameEditAlbumDialog(
            album = album,
            albumMutationFailed = albumMutationFailed,
            albumMutationInFlight = albumMutationInFlight,
            onDismiss = {
                showEditAlbumDialog = false
                albumMutationFailed = false
                albumMutationInFlight = false
            },
            onSave = { name, description ->
                albumMutationFailed = false
                albumMutationInFlight = true
                scope.launch {
                    val succeeded = withContext(Dispatchers.IO) {
                        // Any exception from the repository becomes a false result and shows as a
                        // failure in the open dialog.
                        runCatching {
                            // Only name and description come from the dialog; every other field is
                            // passed back unchanged from the current album.
                            repository.updateAlbum(
                                album.albumId,
                                name,
                                description,
                                album.coverMediaId,
                                album.startDateEpochMillis,
                                album.endDateEpochMillis,
                                album.locationText,
                                album.slideshowEnabled,
                                album.sortOrder,
                            )
                        }.isSuccess
                    }
                    // Runs after withContext returns, back on the composition's scope, so the
                    // state writes happen there.
                    albumMutationInFlight = false
                    albumMutationFailed = !succeeded
                    if (succeeded) {
                        // The dialog closes only on success; on failure it stays open with the
                        // failure flag set so the user can retry.
                        showEditAlbumDialog = false
                        state.requestRefresh()
                    }
                }
            },
        )
    }

    if (showDeleteAlbumConfirm) {
        FrameDeleteAlbumConfirmDialog(
            albumMutationFailed = albumMutationFailed,
            albumMutationInFlight = albumMutationInFlight,
            onDismiss = {
                showDeleteAlbumConfirm = false
                albumMutationFailed = false
                albumMutationInFlight = false
            },
            onConfirm = {
                albumMutationFailed = false
                albumMutationInFlight = true
                scope.launch {
                    val succeeded = withContext(Dispatchers.IO) {
                        runCatching { repository.deleteAlbum(album.albumId) }.isSuccess
                    }
                    albumMutationInFlight = false
                    albumMutationFailed = !succeeded
                    if (succeeded) {
                        // The deleted album can no longer be the playback source.
                        if (activePlaybackAlbumId == album.albumId) {
                            onPlaybackAlbumChanged(null)
                        }
                        showDeleteAlbumConfirm = false
                        // Selection is reset and a refresh requested before leaving the page for
                        // the deleted album.
                        state.selectAll()
                        state.requestRefresh()
                        onBack()
                    }
                }
            },
        )
    }
}

/**
 * On success the dialog is hidden and a refresh requested; on failure the failed flag is set.
 * In-flight is cleared last in both cases.
 */
private suspend fun createAlbumFromDialog(
    albumRepository: PhotoOrganizationRepository,
    name: String,
    description: String,
    albumState: FrameAlbumManagementState,
    showCreateAlbumDialog: (Boolean) -> Unit,
    createAlbumFailed: (Boolean) -> Unit,
    createAlbumInFlight: (Boolean) -> Unit,
) {
    val result = withContext(Dispatchers.IO) {
        runCatching { albumRepository.createAlbum(name, description) }
    }
    if (result.isSuccess) {
        showCreateAlbumDialog(false)
        albumState.requestRefresh()
    }
    if (result.isFailure) {
        createAlbumFailed(true)
    }
    createAlbumInFlight(false)
}

@Composable
private fun FrameImmersiveSystemUi(active: Boolean) {
    val view = LocalView.current

    // Keyed on view and active, so toggling active disposes first (restoring the saved flags and
    // clearing keep-screen-on) and then re-applies for the new value.
    DisposableEffect(view, active) {
        val activity = view.context as? Activity
        // If the context is not an Activity, the flags go on the Compose view itself and
        // keep-screen-on is never set.
        val decorView = activity?.window?.decorView ?: view
        // Captured before any change so onDispose can put back exactly what was there; the
        // immersive flags are OR'd onto it rather than replacing it.
        val previousVisibility = decorView.systemUiVisibility
        if (active) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Posted, so the flags are applied on a later pass of the view's message queue, not
            // during this effect.
            decorView.post {
                decorView.systemUiVisibility =
                    previousVisibility or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }
        onDispose {
            decorView.systemUiVisibility = previousVisibility
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
